/*
 * Runs a material-sufficiency (kitting) analysis for one organisation over chosen warehouses and
 * then stores the results. mtrlFullAnalyse takes a lock row in bs_anay_info and rejects documents
 * whose substitute materials have no main material. It then loads supply (stock, online,
 * pre-receipt, in-transit) and demand (orders, picking orders, plans) and hands supply out to
 * demand rows in priority order, writing every table into the params row. saveMtrlFullAnaly must
 * then get that same params row: it inserts the tables under a new analysis code, rolls statuses
 * up to headers and linked tables, and releases the lock. releaseAnayInfo frees the lock when a
 * validation fails.
 */
package com.renvevex.ims.common.service.wms.analysemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>模块代码：wms</p>
 * <p>模块名称：WMS</p>
 * <p>单据名称：物料分析</p>
 */
public class WmsMtrlFullAnalyseService extends BaseService {

    /**
     * Supplies the three organisation parameters read at the start of mtrlFullAnalyse. bsp005
     * picks which supply layers count toward status 1, and bsp006 picks which count toward status
     * 2 and the pre-kit shortage. bsp010 decides whether wms_three_mtrl quantities are added to
     * stock; zero turns them off.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Used only by saveMtrlFullAnaly, to draw a new analysis code from the WMS_ANALY_CODE
     * numbering rule.
     */
    @Autowired
    private BsService bsService;

    /**
     * 检查仓库数据
     */
    public void checkStoreData(DataRow params) {
        // Both keys must be present; then each comma-separated store code is passed to checkData
        // against bs_store together with org_code. Unlike the 0L calls in saveMtrlFullAnaly, whose
        // null result means no row, these calls pass a nonzero code and ignore the result, so they
        // are used for the check alone.
        checkHelper.checkParams(params, new String[]{"org_code", "store_codestr"}, 0x03L);

        String orgCode = params.getString("org_code");
        // String.split drops trailing empty pieces, so "A,B," yields two codes. A leading or
        // doubled comma still yields an empty code, and that code is checked like the others.
        String[] storeList = params.getString("store_codestr").split(",");
        DataRow checkParams = DataRowImpl.create().setString("org_code", orgCode);
        for (String storeCode : storeList) {
            // One parameter row is reused: org_code stays fixed and store_code is overwritten on
            // each pass, so each check sees exactly one store.
            checkHelper.checkData("bs_store", checkParams.setString("store_code", storeCode), 66057L);
        }
    }

    /**
     * 物料齐套检查、分析主逻辑
     */
    public void mtrlFullAnalyse(DataRow params) {

        // The lock row is taken before the three validation queries, and each validation failure
        // calls releaseAnayInfo before throwing, so a rejected run does not leave the lock held.
        // On success the lock stays at status 1 until saveMtrlFullAnaly sets it to 2. After
        // validation the method only reads the database: allocation works on in-memory tables, and
        // the results leave through params.
        checkHelper.checkParams(params, new String[]{"org_code", "store_codestr"}, 0x03L);

        String message = "";
        String userCode = requestHelper.getUser().getUserCode();
        // Server time, not client time, serves as the analysis start (analy_bdate) and as the
        // stock expiry cutoff (current_date). It is also the base from which
        // CoreUtils.beforeOfMonth derives before_date, the created_date floor applied by most
        // queries below.
        Date currentTime = masterDaoHelper.getServerDateTime();

        // 获取生产组织参数
        String orgCode = params.getString("org_code");
        // The values drive the status ladder, the shortage columns and the stock formula below.
        // They are echoed into params so that saveMtrlFullAnaly stores the same settings on the
        // analysis header.
        int mtrlFullCond = bsOrgPrmService.getInt(orgCode, "bsp005", true);
        int preFullCond = bsOrgPrmService.getInt(orgCode, "bsp006", true);
        int threeFlag = bsOrgPrmService.getInt(orgCode, "bsp010", true);
        // 界面选中的分析仓库
        String[] storeCodes = params.getString("store_codestr").split(",");
        // Arrays.asList gives a fixed-size list view of the split codes. It is bound to
        // :store_code_list in every IN clause, so the selected stores limit stock, online,
        // pre-receipt and document rows alike.
        List<String> storeCodeList = Arrays.asList(storeCodes);
        // 生产计划分析日期限制
        Date beforeDate = CoreUtils.beforeOfMonth(currentTime, 6);
        //生产计划齐套分析时候默认勾选生产计划
        DataTable bsWplanDataTable = params.getObject("pre_analyse_wplan_table", DataTable.class);
        // The caller must supply pre_analyse_wplan_table. Its wplan_code values become
        // :wplan_code_list, which is how an unlocked plan enters the analysis; locked plans are
        // picked up whether or not they were selected.
        List<String> bsWplanList = bsWplanDataTable.stream().map(dr -> dr.getString("wplan_code")).collect(Collectors.toList());

        // One parameter row, built once, serves every query below. three_flag is read only by the
        // per-material stock query, and current_date only by the two stock queries.
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setInt("three_flag", threeFlag);
        queryParams.setDate("current_date", currentTime);
        queryParams.setDate("before_date", beforeDate);
        queryParams.setObject("store_code_list", storeCodeList);
        queryParams.setObject("wplan_code_list", bsWplanList);

        // 查询bs_anay_info是否有其他用户正在进行齐套分析,其中anay_info_type=3
        String queryAnayInfo = "select anay_info_type, anay_info_stat, anay_by, anay_bof_date, anay_eof_date from bs_anay_info where anay_info_type=3";
        // Only the row with anay_info_type 3 is read; its status acts as a lock shared by every
        // user who runs this analysis.
        DataRow anayInfoRow = masterDaoHelper.selectOne(queryAnayInfo);
        // When no row exists, a running row (status 1) is inserted for this user and handed back.
        // When a row exists with any other status, it is updated to running for this user and
        // handed back with those values. Either way, saveMtrlFullAnaly uses those values as the
        // old values for its final update.
        if (anayInfoRow == null) {
            DataRow bsAnayInfoRow = new DataRowImpl();
            bsAnayInfoRow.setInt("anay_info_type", 3);
            bsAnayInfoRow.setInt("anay_info_stat", 1);
            bsAnayInfoRow.setString("anay_by", userCode);
            bsAnayInfoRow.setDate("anay_bof_date", currentTime);
            bsAnayInfoRow.setDate("anay_eof_date", null);
            // The inserted row object itself becomes anayInfoRow, so later old-value matches use
            // exactly these values, including the null anay_eof_date.
            masterDaoHelper.insertTable("bs_anay_info", bsAnayInfoRow);
            anayInfoRow = bsAnayInfoRow;
        } else {
            int anayInfoStat = anayInfoRow.getInt("anay_info_stat");
            // Status 1 means a run holds the lock, even if it is the same user's. The holder's
            // anay_by is formatted into the message, and nothing is written.
            if (anayInfoStat == 0x01) {
                message = messageHelper.getAsFormat("wms.msg.0652", anayInfoRow.getString("anay_by"));
                throw new BusinessException(message);
            }
            DataRow lockAnayInfo = new DataRowImpl();
            // Old values are copied before anayInfoRow is overwritten at the end of this branch,
            // so they describe the row as it was read, not as it is about to be written.
            BsUtils.setOldColumnCodeAndValueFromRow(lockAnayInfo, anayInfoRow, "anay_info_type", "anay_by", "anay_info_stat", "anay_eof_date");
            lockAnayInfo.setObject("anay_info_stat", 0x01);
            lockAnayInfo.setObject("anay_by", userCode);
            lockAnayInfo.setObject("anay_bof_date", currentTime);
            lockAnayInfo.setObject("anay_eof_date", null);
            masterDaoHelper.updateTable("bs_anay_info", lockAnayInfo);
            // anayInfoRow is brought in line with what was just written, because releaseAnayInfo
            // takes its old values from it as well.
            anayInfoRow.setInt("anay_info_stat", 0x01);
            anayInfoRow.setString("anay_by", userCode);
            anayInfoRow.setDate("anay_bof_date", currentTime);
            anayInfoRow.setDate("anay_eof_date", null);
        }

        // 检查工单用料：存在替代料却没有对应主料
        StringBuilder query = new StringBuilder();
        // Open, non-cancelled orders in the selected stores, created since before_date, that join
        // a bs_mo_prog row with null tf_code or none at all. The query reports any such order that
        // has a non-main material row whose main_code has no main row in the same order and
        // organisation.
        query.append("with tmp_checkmo as (\n");
        query.append("   select a.mo_code\n");
        query.append("   from bs_mo a\n");
        query.append("     left join bs_mn_store b on a.mo_code=b.mn_code\n");
        query.append("     left join bs_mo_prog e on e.mo_code=a.mo_code\n");
        query.append(" where a.org_code = :org_code\n");
        query.append("     and a.mo_stat <> 4 \n");
        query.append("     and a.is_over='n'  \n");
        query.append("     and a.is_cancel='n' \n");
        query.append("     and e.tf_code is null\n");
        query.append("     and b.store_code in (:store_code_list)\n");
        query.append(" and a.created_date >=:before_date\n");
        query.append(")\n");
        query.append("select distinct a.mn_code from bs_mn_mtrl a\n");
        query.append("where a.is_main='n'\n");
        query.append("and not exists (select 1 from bs_mn_mtrl x where x.is_main='y' and a.main_code=x.main_code \n");
        query.append("and a.org_code=x.org_code and a.mn_code=x.mn_code) \n");
        query.append("and a.org_code=:org_code\n");
        query.append("and exists (select 1 from tmp_checkmo x where x.mo_code=a.mn_code)\n");
        DataTable mnDataTable = masterDaoHelper.select(query.toString(), queryParams);
        if (mnDataTable.isNotEmpty()) {
            // At most five codes go into the message, in the order returned. The column label
            // comes from messageHelper, so the same message key serves orders, picking orders and
            // plans.
            String mnCodes = mnDataTable.stream()
                .map(dr -> dr.getString("mn_code"))
                .limit(5)
                .collect(Collectors.joining(","));
            message = messageHelper.getAsFormat("wms.msg.0653", messageHelper.getColumn("mo_code"), mnCodes);
            // Releasing before throwing sets the lock to status 2 with an end time; without it the
            // row would stay at 1 and block every later run.
            releaseAnayInfo(anayInfoRow, currentTime);
            throw new BusinessException(message);
        }

        // 检查领料单用料：存在替代料却没有对应主料
        query = new StringBuilder();
        // The same substitute check for picking orders of pmn_type 1 and audit status 2 in the
        // selected stores. Their materials sit in bs_mn_mtrl with pmn_code as mn_code.
        query.append("with tmp_check_pmn as (\n");
        query.append(" select a.pmn_code\n");
        query.append(" from wms_mn a\n");
        query.append(" left join bs_mn_store b on a.pmn_code=b.mn_code\n");
        query.append(" where a.org_code =:org_code \n");
        query.append(" and a.pmn_type=1 \n");
        query.append(" and a.pmn_audit_stat=2 \n");
        query.append(" and b.store_code in (:store_code_list)\n");
        query.append(" and a.created_date>:before_date\n");
        query.append(")\n");
        query.append("select distinct a.mn_code from bs_mn_mtrl a\n");
        query.append("where a.is_main='n'\n");
        query.append("and not exists (select 1 from bs_mn_mtrl x where x.is_main='y' and a.main_code=x.main_code \n");
        query.append("and a.org_code=x.org_code and a.mn_code=x.mn_code) \n");
        query.append("and a.org_code=:org_code\n");
        query.append("and exists (select 1 from tmp_check_pmn x where x.pmn_code=a.mn_code)\n");
        mnDataTable = masterDaoHelper.select(query.toString(), queryParams);
        if (mnDataTable.isNotEmpty()) {
            String mnCodes = mnDataTable.stream()
                .map(dr -> dr.getString("mn_code"))
                .limit(5)
                .collect(Collectors.joining(","));
            message = messageHelper.getAsFormat("wms.msg.0653", messageHelper.getColumn("pmn_code"), mnCodes);
            releaseAnayInfo(anayInfoRow, currentTime);
            throw new BusinessException(message);
        }

        // 检查生产计划用料：存在替代料却没有对应主料
        query = new StringBuilder();
        // Checks plans with wplan_stat 0 that are either locked (is_lockstock 'y') or unlocked and
        // chosen on screen, reading plan materials from bs_wplan_mn_mtrl. The reported codes are
        // plan codes.
        query.append("with tmp_check_wplan as (\n");
        query.append("select a.wplan_code\n");
        query.append("  from bs_wplan a left join bs_wplan_analy b on a.wplan_code=b.wplan_code\n");
        query.append("  where a.wplan_stat = 0 \n");
        query.append("  and a.org_code =:org_code\n");
        query.append("  and b.is_lockstock = 'y'\n");
        query.append("  and a.created_date>:before_date\n");
        query.append("  union\n");
        query.append("  select a.wplan_code\n");
        query.append("  from  bs_wplan a left join bs_wplan_analy b on a.wplan_code=b.wplan_code\n");
        query.append("  where a.wplan_stat = 0 \n");
        query.append("  and a.org_code =:org_code\n");
        query.append("  and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
        query.append("  and a.wplan_code in (:wplan_code_list)\n");
        query.append(")\n");
        query.append("select distinct a.wplan_code from bs_wplan_mn_mtrl a\n");
        query.append("where a.is_main='n'\n");
        query.append("and not exists (select 1 from bs_wplan_mn_mtrl x where x.is_main='y' and a.main_code=x.main_code \n");
        query.append("and a.org_code=x.org_code and a.wplan_code=x.wplan_code) \n");
        query.append("and a.org_code=:org_code\n");
        query.append("and exists (select 1 from tmp_check_wplan x where x.wplan_code =a.wplan_code)\n");
        mnDataTable = masterDaoHelper.select(query.toString(), queryParams);
        if (mnDataTable.isNotEmpty()) {
            String mnCodes = mnDataTable.stream()
                .map(dr -> dr.getString("wplan_code"))
                .limit(5)
                .collect(Collectors.joining(","));
            message = messageHelper.getAsFormat("wms.msg.0653", messageHelper.getColumn("wplan_code"), mnCodes);
            releaseAnayInfo(anayInfoRow, currentTime);
            throw new BusinessException(message);
        }

        /* ** 获取齐套查询基础数据 ** */
        // 获取不参与分析的料品
        query = new StringBuilder();
        // Materials left out of the analysis: explicit wms_remove_mtrl entries, plus bs_mtrl rows
        // with mtrl_spcl 2, 3 or 5 that are not already listed, which get an empty remove_id. This
        // table is only saved as a snapshot; each query below rebuilds the same exclusion in its
        // own tmp_analy_remove_mtrl CTE.
        query.append("select mtrl_code,org_code,remove_id,remark from wms_remove_mtrl where org_code=:org_code\n");
        query.append("union\n");
        query.append("select a.mtrl_code,a.org_code,N'' as remove_id,a.remark from bs_mtrl a where a.org_code=:org_code and a.mtrl_spcl in (2,3,5)\n");
        query.append("and not exists (select 1 from wms_remove_mtrl x where x.org_code=:org_code and a.mtrl_code=x.mtrl_code)\n");

        DataTable dsRemoveMtrl = masterDaoHelper.select(query.toString(), queryParams);

        // 获取料品保留信息
        String queryHoldMtrl = "select hold_id,org_code,mtrl_code,hold_qty,remark from wms_hold_mtrl where org_code=:org_code order by mtrl_code";
        // Snapshot of hold quantities, saved as wms_analy_hold_mtrl. The per-material stock query
        // subtracts hold_qty on its own rather than reading this table.
        DataTable dsHoldMtrl = masterDaoHelper.select(queryHoldMtrl, queryParams);

        // 获取三产信息
        String queryThreeMtrl = "select mtrl_code,store_code,three_qty,org_code,three_id,remark from wms_three_mtrl where org_code=:org_code";
        // Snapshot of wms_three_mtrl across all stores of the organisation, saved unchanged. The
        // stock summary adds only the selected stores' three_qty, and only when three_flag is
        // nonzero.
        DataTable dsThreeMtrl = masterDaoHelper.select(queryThreeMtrl, queryParams);

        // 库存
        query = new StringBuilder();
        // Stock detail per store and material, saved as wms_analy_mtrl_stock_dt. Allocation uses
        // the per-material summary loaded later, not this table.
        query.append("with tmp_analy_remove_mtrl as(\n");
        query.append("  select mtrl_code from wms_remove_mtrl where org_code = :org_code\n");
        query.append("  union\n");
        query.append("  select mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("  )\n");
        query.append("  select a.store_code,a.mtrl_code,sum(lpn_qty) as sb_m_qty,sum(lpn_qty) as se_m_qty \n");
        query.append("  from bs_lpn_stock a join bs_store b on a.org_code=b.org_code and a.store_code = b.store_code\n");
        query.append("  where a.lpn_qty > 0\n");
        query.append("    and a.org_code = :org_code\n");
        query.append("    and a.qlty_stat = 2 \n");
        query.append("    and a.loc_stat = 1  \n");
        query.append("    and a.is_useup <> 'y' \n");
        // An LPN passes the lock test when lpn_lock_type is not 3 or 4, or when it is 2 and its
        // ref_lock_code names a wms_allot transfer into one of the selected stores.
        query.append("    and (a.lpn_lock_type not in (3,4) \n");
        query.append("      or (a.lpn_lock_type=2 and exists (select 1 from wms_allot wa where wa.to_org_code=:org_code\n");
        query.append("    and wa.to_store_code in (:store_code_list) and a.ref_lock_code=wa.allot_code))) \n");
        query.append("    and a.is_rc <> 'y' \n");
        // Stock with no expiry date always counts; dated stock counts while its exp_date is on or
        // after this run's server time.
        query.append("    and ((a.exp_date is null) or a.exp_date>=:current_date) \n");
        query.append("    and b.is_virtual='n' \n");//不考慮虛擬庫位
        query.append("    and a.store_code  in (:store_code_list) \n");
        query.append("    and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.mtrl_code = m.mtrl_code)\n");
        query.append("    group by a.store_code,a.mtrl_code\n");

        DataTable dsMtrlStockDt = masterDaoHelper.select(query.toString(), queryParams);

        // 在线 bs_mn，bs_mn_lpn，bs_mn_mtrl
        query = new StringBuilder();
        // Online detail per document and material, built from two parts. The first is the
        // remaining quantity on LPNs in lpn_mp_stat 4 or 6 (ol_stat 2 for 4, else 3). The second,
        // with ol_stat 1, is the amount by which issued quantity net of bk_qty exceeds the
        // document's demand tn_qty.
        query.append("with tmp_analy_remove_mtrl as (\n");
        query.append("  select mtrl_code from wms_remove_mtrl where org_code =:org_code\n");
        query.append("  union\n");
        query.append("  select mtrl_code from bs_mtrl where org_code =:org_code and  mtrl_spcl in (2,3,5)\n");
        query.append("),\n");
        query.append("tmp_mn_mo as (\n");
        query.append("  select a.mo_code,a.mo_stat,a.org_code,0 as mtype,a.phase_code,b.pl_code from bs_mo a\n");
        query.append("  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        query.append("  where a.org_code=:org_code and a.mo_stat<>4 and a.is_over='n'\n");
        query.append("  and a.created_date>:before_date\n");
        query.append("  union \n");//待上交：pmn_audit_stat=2
        query.append("  select pmn_code,pmn_audit_stat,org_code,1 as mtype,phase_code,N'' as pl_code from wms_mn \n");
        query.append("  where org_code=:org_code and pmn_type=1 and pmn_audit_stat=2\n");
        query.append("  and created_date>:before_date\n");
        query.append("),\n");
        query.append("tmp_mn_mtrl as (\n");
        query.append("  select a.mn_code as mo_code,a.mtrl_code,(case when a.lpn_mp_stat = 4 then 2 else 3 end) as ol_stat,\n");
        query.append("  sum(a.remain_qty) as ob_m_qty,sum(a.remain_qty) as oe_m_qty\n");
        query.append("  from bs_mn_lpn a join bs_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code \n");
        query.append("  left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
        query.append("  where a.lpn_mp_stat in (4,6)\n");
        query.append("  and a.remain_qty > 0\n");
        query.append("  and b.org_code=:org_code\n");
        query.append("  and c.store_code in (:store_code_list)\n");
        query.append("  and b.is_over='n'\n");
        query.append("  and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.mtrl_code = m.mtrl_code)\n");
        query.append("  and a.created_date>:before_date\n");
        query.append("  group by a.mn_code,a.mtrl_code,a.lpn_mp_stat\n");
        query.append("  union all\n");
        query.append("  select m.mn_code,m.mtrl_code,1 as ol_stat,\n");
        // The excess is clipped at zero: issued 120 against demand 100 gives 20 online, while
        // issued 80 gives 0, so under-issue never produces negative online supply.
        query.append("  (case when n.mp_qty-m.tn_qty > 0 then n.mp_qty-m.tn_qty else 0 end) as ob_m_qty,\n");
        query.append("  (case when n.mp_qty-m.tn_qty > 0 then n.mp_qty-m.tn_qty else 0 end) as oe_m_qty\n");
        query.append("  from\n");
        query.append("    (\n");
        query.append("    select a.mn_code,a.mtrl_code,sum(a.tn_qty) as tn_qty \n");
        query.append("    from bs_mn_mtrl a \n");
        query.append("    join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("    left join bs_mn_store c on c.org_code=a.org_code and c.mn_code=a.mn_code\n");
        query.append("    where b.mo_stat in (1,2,3,5) \n");
        query.append("    and a.org_code=:org_code\n");
        query.append("    and c.store_code in (:store_code_list)\n");
        query.append("    and a.created_date>:before_date\n");
        query.append("    group by a.mn_code,a.mtrl_code\n");
        query.append("    ) m\n");
        query.append("  join\n");
        query.append("    (\n");
        query.append("    select a.mn_code,a.mtrl_code,sum(a.lpn_init_qty-a.bk_qty) as mp_qty from bs_mn_lpn a \n");
        query.append("    join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("    left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
        query.append("    where b.mo_stat in (1,2,3,5) \n");
        query.append("    and a.org_code=:org_code\n");
        query.append("    and a.lpn_mp_stat not in (4,6) \n");
        query.append("    and c.store_code in (:store_code_list)\n");
        query.append("    and a.created_date>:before_date\n");
        query.append("    group by  a.mn_code,a.mtrl_code\n");
        query.append("    ) n on m.mn_code = n.mn_code and m.mtrl_code = n.mtrl_code\n");
        query.append("  where not exists(select mtrl_code from tmp_analy_remove_mtrl o where o.mtrl_code = m.mtrl_code)\n");
        query.append(")\n");
        // Documents found in tmp_mn_mo take its mtype (0 for orders, 1 for picking orders). Others
        // get type 0 and mo_stat 4, and their pl_code and phase_code come from the mo_stat 4
        // orders in subquery c.
        query.append("select a.mo_code as analy_ref_code,\n");
        query.append("case when b.mtype is null then 0 else b.mtype end analy_ref_type,\n");
        query.append("case when b.mtype=0 then b.mo_stat when b.mtype=1 then null else 4 end mo_stat,\n");
        query.append("case when b.mo_stat is null then c.pl_code else b.pl_code end pl_code,\n");
        query.append("case when b.mo_stat is null then c.phase_code else b.phase_code end phase_code,\n");
        query.append("a.mtrl_code,a.ol_stat,a.ob_m_qty,a.oe_m_qty\n");
        query.append("from tmp_mn_mtrl a \n");
        query.append("left join tmp_mn_mo b on a.mo_code=b.mo_code \n");
        query.append("left join (select a.mo_code,a.mo_stat,a.phase_code,b.pl_code from bs_mo a\n");
        query.append("  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        query.append("  where a.org_code=:org_code and a.mo_stat=4 and a.is_over='n'\n");
        query.append("  and a.created_date>:before_date) c on a.mo_code=c.mo_code\n");

        DataTable dsMtrlOnlineDt = masterDaoHelper.select(query.toString(), queryParams);

        // 预收 wms_store_cfm，wms_ro
        query = new StringBuilder();
        // Pre-receipt detail per document and material, from two sources. One is unconfirmed store
        // confirmations (is_scfm 'n') with qlty_stat 1 or 2 in the selected stores. The other is
        // receipt orders with ro_stat 1 whose LPN lines are in state 0 or 1.
        query.append("with tmp_analy_remove_mtrl as (\n");
        query.append("  select mtrl_code from wms_remove_mtrl where org_code =:org_code\n");
        query.append("  union\n");
        query.append("  select mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("  )\n");
        query.append("select a.scfm_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
        query.append("from wms_store_cfm_hd a \n");
        query.append("inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n");
        query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
        query.append("where a.org_code=:org_code and a.is_scfm='n' and a.created_date>:before_date \n");
        query.append("and b.store_code in (:store_code_list) and b.qlty_stat in (1,2)  \n");
        query.append("and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.mtrl_code = m.mtrl_code)\n");
        query.append("group by a.scfm_code,c.mtrl_code\n");
        query.append("union all\n");
        query.append("select a.ro_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
        query.append("from wms_ro_hd a \n");
        query.append("inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
        query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
        query.append("where a.org_code=:org_code and a.ro_stat=1 and a.created_date>:before_date \n");
        query.append("and b.ro_lpn_stat  in (0,1) \n");
        query.append("and c.store_code in (:store_code_list) \n");
        query.append("and not exists(select mtrl_code from tmp_analy_remove_mtrl m where c.mtrl_code = m.mtrl_code)\n");
        // An LPN already on a confirmation line created since before_date is left out of the
        // receipt-order part, so a quantity present in both sources is counted once, under its
        // confirmation.
        query.append("and not exists(select 1 from wms_store_cfm_dt n where b.org_code=n.org_code and b.lpn=n.lpn and n.created_date>:before_date)\n");
        query.append("group by a.ro_code,c.mtrl_code \n");

        DataTable dsMtrlPreinDt = masterDaoHelper.select(query.toString(), queryParams);

        // 在途 wms_way_mtrl
        String queryMtrlWay = "select mtrl_code,m_qty as wb_m_qty,m_qty as we_m_qty,way_id,pdh_date,remark\n from wms_way_mtrl \n where is_ro_rcv ='n' and org_code =:org_code";

        // In-transit rows with is_ro_rcv 'n' for the organisation; this query has no store or date
        // filter. we_m_qty starts equal to wb_m_qty and is drawn down in place by allocation, so
        // the saved table shows what remains.
        DataTable dsMtrlWayDt = masterDaoHelper.select(queryMtrlWay, queryParams);

        // Each arrival date is pushed one day later before allocation compares it with a demand
        // row's pbdate using lessEqual. Goods arriving on day D therefore count only for demand
        // rows whose pbdate falls on or after the shifted date.
        for (DataRowImpl drMtrlWay : dsMtrlWayDt) {
            // 到货日期后挪一天
            drMtrlWay.setDate("pdh_date", CoreUtils.afterOfDay(drMtrlWay.getDate("pdh_date"), 1));
        }

        // 获取生产订单分析数据
        query = new StringBuilder();
        // Orders taking part in the analysis, saved as wms_analy_mo. analy_seq ranks them by
        // seq_date, which is pbdate for mo_stat 1 or 5 and tb_date otherwise. mtrlfull_stat 3 is
        // only a starting value; saveMtrlFullAnaly recomputes it from the log.
        query.append("select mo_code,wplan_code,org_code,bom_side,mo_stat,pl_code,\n");
        query.append("phase_code,pbdate,pedate,tb_date,p_qty,mtrlfull_stat,seq_date,\n");
        query.append("row_number() over(order by seq_date) as analy_seq \n");
        query.append("from (\n");
        query.append("  select distinct a.mo_code,a.wplan_code,a.org_code,\n");
        query.append("  case when c.bom_side is null then 0 else c.bom_side end  as bom_side,\n");
        query.append("  a.mo_stat,d.pl_code,a.phase_code,d.pbdate,d.pedate,e.tb_date,p_qty,3 as mtrlfull_stat,\n");
        query.append("  case when mo_stat in (1,5) then d.pbdate else e.tb_date end as seq_date\n");
        query.append("  from bs_mo a\n");
        query.append("    left join bs_mo_sched d on a.org_code=d.org_code and d.mo_code=a.mo_code\n");
        query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.mo_code=b.mn_code\n");
        query.append("    left join bs_mo_smt c on a.org_code=c.org_code and c.mo_code=a.mo_code\n");
        query.append("    left join (select x.org_code,x.mo_code,x.tb_date,x.tf_code from bs_mo_prog x where 1=1\n");
        query.append("   and exists (select 1 from \n");
        query.append("        (select org_code,mo_code,max(seq) over (partition by org_code,mo_code) seq \n");
        query.append("        from bs_mo_prog where org_code=:org_code and tf_code is null and created_date >=:before_date) y\n");
        // Subquery e keeps, for each order, the bs_mo_prog row with the highest seq among rows
        // with null tf_code. Because it is a left join, the e.tf_code is null filter also lets
        // through orders that have no such row.
        query.append("     where x.org_code=y.org_code and x.mo_code=y.mo_code and x.seq=y.seq)) e on a.org_code=e.org_code and e.mo_code=a.mo_code\n");
        query.append("where a.org_code =:org_code\n");
        query.append("and a.mo_stat <> 4 \n");
        query.append("    and a.is_over='n'  \n");
        query.append("    and a.is_cancel='n'  \n");
        query.append("    and e.tf_code is null\n");
        query.append("    and b.store_code in (:store_code_list)\n");
        query.append("    and a.created_date >=:before_date\n");
        query.append(") m\n");

        DataTable dsMo = masterDaoHelper.select(query.toString(), queryParams);

        // 获取领料分析数据
        query = new StringBuilder();
        // Picking orders taking part, saved as wms_analy_pmn: pmn_type 1, audit status 2,
        // pmn_mp_stat other than 2, in the selected stores, ranked by audit_date.
        query.append("select org_code,pmn_code,bom_side,pmn_audit_stat,pmn_mp_stat,audit_date,pmn_mp_bdate,\n");
        query.append("pmn_plan_qty,mtrlfull_stat,seq_date,\n");
        query.append("row_number() over(order by seq_date) as analy_seq \n");
        query.append("from\n");
        query.append("(\n");
        query.append("select distinct a.org_code, a.pmn_code,0 as bom_side,a.pmn_audit_stat,a.pmn_mp_stat,\n");
        query.append("a.audit_date,a.pmn_mp_bdate,a.pmn_plan_qty,3 as mtrlfull_stat,a.audit_date as seq_date\n");
        query.append("from wms_mn a\n");
        query.append("left join bs_mn_store b on a.org_code=b.org_code and a.pmn_code=b.mn_code\n");
        query.append("where a.org_code = :org_code\n");
        query.append("and a.pmn_type=1 \n");
        query.append("and a.pmn_audit_stat=2 \n");//待上交
        query.append("and a.pmn_mp_stat<>2 \n");
        query.append("and b.store_code in (:store_code_list)\n");
        query.append("and a.created_date >=:before_date\n");
        query.append(") m  \n");

        DataTable dsPmn = masterDaoHelper.select(query.toString(), queryParams);


        // 获取生产计划分析数据
        query = new StringBuilder();
        // Plans taking part, saved as wms_analy_wplan. Locked plans get their row number minus
        // 10000, so with fewer than 10000 locked plans each has a negative seq and the outer
        // row_number ranks them ahead of unlocked selected plans. For example, locked -9999 and
        // -9998 with unlocked 1 and 2 become analy_seq 1 to 4.
        query.append("select wplan_code,phase_code,prod_code,pbdate,pedate,p_qty,is_lockstock,lockstock_date,lockstock_user,\n");
        query.append("org_code,row_number() over(order by seq) as analy_seq\n");
        query.append("from(\n");
        query.append("  select a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
        query.append("  b.is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by lockstock_date,pbdate)-10000 as seq\n");
        query.append("  from bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
        query.append("  where a.wplan_stat = 0 and a.org_code = :org_code\n");
        query.append("  and b.is_lockstock = 'y'\n");
        query.append("  and a.created_date >=:before_date \n");
        query.append("  union\n");
        query.append("  select a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
        query.append("  N'n' as is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by pbdate) as seq\n");
        query.append("  from  bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
        query.append("  where a.wplan_stat = 0 and a.org_code = :org_code \n");
        query.append("  and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
        query.append("  and a.wplan_code in (:wplan_code_list)\n");
        query.append("  and a.created_date >=:before_date\n");
        query.append(") m\n");

        DataTable dsWplan = masterDaoHelper.select(query.toString(), queryParams);

        // 获取齐套分析BOM
        query = new StringBuilder();
        // Builds the allocation log: one row per document and material with its demand, ordered so
        // that earlier rows get supply first. It unions order and picking-order rows from
        // bs_mn_mtrl with plan rows from bs_wplan_mn_mtrl and adds zero placeholders for each
        // result column. Its document CTEs use the same filters as dsMo, dsPmn and dsWplan, and
        // the roll-up in saveMtrlFullAnaly matches log rows to those header rows by code.
        query.append("with tmp_analy_remove_mtrl as (\n");
        query.append("  select org_code,mtrl_code from wms_remove_mtrl where org_code =:org_code\n");
        query.append("  union\n");
        query.append("  select org_code,mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("),\n");
        query.append("tmp_analy_store_mo as(\n");
        query.append("    select distinct a.mo_code,a.wplan_code,a.prod_code,a.mo_stat,a.cust_code,a.p_qty,d.pbdate,d.pedate,\n");
        query.append("    case when c.bom_side is null then 0 else c.bom_side end as bom_side,\n");
        query.append("    a.phase_code,a.is_cancel,a.org_code,e.tb_date,0 as mtype\n");
        query.append("    from bs_mo a \n");
        query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.mo_code=b.mn_code\n");
        query.append("    left join bs_mo_smt c on a.org_code=c.org_code and a.mo_code=c.mo_code\n");
        query.append("    left join bs_mo_sched d on a.org_code=d.org_code and a.mo_code=d.mo_code\n");
        query.append("    left join (select x.org_code,x.mo_code,x.tb_date,x.tf_code from bs_mo_prog x where 1=1\n");
        query.append("   and exists (select 1 from \n");
        query.append("        (select org_code,mo_code,max(seq) over (partition by org_code,mo_code) seq \n");
        query.append("        from bs_mo_prog where org_code=:org_code and tf_code is null and created_date >=:before_date) y\n");
        query.append("     where x.org_code=y.org_code and x.mo_code=y.mo_code and x.seq=y.seq)) e on a.org_code=e.org_code and e.mo_code=a.mo_code\n");
        query.append("    where a.org_code = :org_code\n");
        query.append("    and a.is_over = 'n'\n");
        query.append("    and e.tf_code is null\n");
        query.append("    and b.store_code in (:store_code_list)\n");
        query.append("    and a.created_date >=:before_date\n");
        query.append("    union\n");//待上交领料
        // Picking orders are mapped into the order columns. pmn_code fills both mo_code and
        // wplan_code, pmn_audit_stat fills mo_stat, the start date falls back to ref_pmn_date,
        // audit_date fills tb_date, and mtype is 1. With mo_stat 2, seq_date below resolves to
        // audit_date.
        query.append("    select distinct a.pmn_code,a.pmn_code,a.prod_code,a.pmn_audit_stat,a.cust_code,a.pmn_plan_qty, \n");
        query.append("    case when pmn_mp_bdate is null then ref_pmn_date else pmn_mp_bdate end pmn_mp_bdate,\n");
        query.append("    pmn_mp_edate,\n");
        query.append("    0 as bom_side, N'-' as phase_code, N'n' as is_cancel,a.org_code,audit_date,1 as mtype \n");
        query.append("    from wms_mn a \n");
        query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.pmn_code=b.mn_code\n");
        query.append("    where a.org_code = :org_code\n");
        query.append("    and a.pmn_type = 1\n");
        query.append("    and a.pmn_audit_stat=2\n");
        query.append("    and a.pmn_mp_stat<>2\n");
        query.append("    and b.store_code in (:store_code_list)\n");
        query.append("    and a.created_date >=:before_date\n");
        query.append("    ), \n");
        query.append("tmp_analy_wplan as (\n");
        query.append("      select org_code,wplan_code,phase_code,is_lockstock,pbdate,p_qty,lockstock_date,lockstock_user,3 as mtrlfull_stat,\n");
        query.append("      row_number() over(order by seq) as analy_seq\n");
        query.append("      from(\n");
        query.append("      select a.org_code,a.wplan_code,a.phase_code,a.pbdate,a.p_qty,b.is_lockstock,b.lockstock_date,\n");
        query.append("      b.lockstock_user,row_number() over(order by lockstock_date)-10000 as seq\n");
        query.append("      from bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
        query.append("      where a.wplan_stat = 0 and a.org_code = :org_code \n");
        query.append("      and b.is_lockstock = 'y'\n");
        query.append("      and a.created_date >=:before_date\n");
        query.append("      union\n");
        query.append("      select a.org_code,a.wplan_code,a.phase_code,a.pbdate,a.p_qty, N'n' as is_lockstock,b.lockstock_date,\n");
        query.append("      b.lockstock_user,row_number() over(order by pbdate) as seq \n");
        query.append("      from  bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
        query.append("      where a.wplan_stat = 0 and a.org_code = :org_code \n");
        query.append("      and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
        query.append("      and a.wplan_code in (:wplan_code_list)\n");
        query.append("      and a.created_date >=:before_date\n");
        query.append("      ) m\n");
        query.append("    ),   \n");
        // Documents actually analysed: mo_stat other than 4 and not cancelled. analy_seq ranks
        // orders and picking orders together by seq_date, but the final ordering sorts by type
        // first, so all order rows still come before picking-order rows.
        query.append("tmp_analy_mo as(\n");
        query.append("    select mo_code,wplan_code,prod_code,mo_stat,cust_code,p_qty,pbdate,pedate,\n");
        query.append("    bom_side,phase_code,is_cancel,org_code,tb_date,mtype,\n");
        query.append("    row_number() over(order by seq_date) as analy_seq from(\n");
        query.append("    select a.mo_code,a.wplan_code,a.prod_code,a.mo_stat,a.cust_code,a.p_qty,a.pbdate,a.pedate,\n");
        query.append("    a.bom_side,a.phase_code,a.is_cancel,a.org_code,tb_date,mtype,\n");
        query.append("    case when mo_stat in (1,5) then pbdate else tb_date end as seq_date\n");
        query.append("    from tmp_analy_store_mo a \n");
        query.append("    where a.org_code = :org_code\n");
        query.append("    and a.mo_stat<>4\n");
        query.append("    and a.is_cancel='n' )m\n");
        query.append("    ), \n");

        // Plan and BOM-side pairs where documents in phase type 2 hold a net positive issued
        // quantity (lpn_init_qty minus bk_qty) of mtrl_spcl 4 material, provided the plan still
        // has an analysed document.
        query.append("temp_erpmo as(\n");
        query.append("      select b.wplan_code,b.bom_side\n");
        query.append("      from bs_mn_lpn a\n");
        query.append("        inner join tmp_analy_store_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n");
        query.append("      inner join bs_phase c on a.org_code=c.org_code and b.phase_code=c.phase_code\n");
        query.append("      where a.mtrl_spcl=4\n");
        query.append("        and c.phase_type=2\n");
        query.append("        and exists(select 1 from tmp_analy_mo x where b.org_code=x.org_code and b.wplan_code=x.wplan_code and x.mo_stat <>4)\n");
        query.append("      group by b.wplan_code,b.bom_side\n");
        query.append("      having sum(a.lpn_init_qty-a.bk_qty)>0 \n");
        query.append("    ),\n");
        // Analysed documents in phase type 2 with a nonzero bom_side whose plan and side are not
        // in temp_erpmo. side_cn counts the distinct bom_side values of the plan's documents,
        // rw_cn counts the plan's rows here, and rw numbers them by analy_seq.
        query.append("temp_mo as(\n");
        query.append("      select a.wplan_code,a.mo_code,a.analy_seq,a.bom_side,\n");
        query.append("     (select y.side_cn from (select x.wplan_code,count(distinct x.bom_side) side_cn from tmp_analy_mo x\n");
        query.append("      group by x.wplan_code) y where y.wplan_code=a.wplan_code) as side_cn,\n");
        query.append("      count(1) over(partition by a.wplan_code order by a.wplan_code) rw_cn,\n");
        query.append("        row_number() over(partition by a.wplan_code order by a.wplan_code,a.analy_seq) rw\n");
        query.append("      from tmp_analy_mo a\n");
        query.append("      inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n");
        query.append("        left join temp_erpmo b on a.wplan_code=b.wplan_code and a.bom_side=b.bom_side\n");
        query.append("      where 1= 1\n");
        query.append("        and b.wplan_code is null\n");
        query.append("        and a.bom_side<>0\n");
        query.append("        and a.mo_stat<>4\n");
        query.append("        and c.phase_type=2\n");
        query.append("      order by a.wplan_code,a.analy_seq\n");
        query.append("    ),\n");

        // Order and picking-order part: analy_ref_type is 1 when mn_src_type is 1 and 0 for any
        // other value.
        query.append("temp_analy_log as (\n");
        query.append("    select m.mn_code as analy_mo,\n");
        query.append("          case m.mn_src_type when 1 then 1 when 2 then 0 else 0 end as analy_ref_type,\n");
        query.append("          m.mtrl_code,\n");
        query.append("          m.is_main,\n");
        query.append("          m.main_code,\n");
        // Substitute rows take the dosage of their main material in the same document (the largest
        // if there are several), so a substitute's set count is measured against the main
        // material's usage per unit.
        query.append("          case when m.is_main = 'y' then m.dosage\n");
        query.append("            else (select max(k.dosage) from bs_mn_mtrl k where m.org_code=k.org_code and m.mn_code = k.mn_code and m.main_code = k.mtrl_code and k.is_main = 'y')\n");
        query.append("          end as dosage,\n");
        query.append("          m.tn_qty,\n");
        query.append("          case when m.tn_qty_s is null then 0 else m.tn_qty_s end as tn_qty_s,\n");
        query.append("          case when n.cmp_mpqty is null then 0 else n.cmp_mpqty end  as cmp_mpqty\n");
        query.append("    from bs_mn_mtrl m\n");
        query.append("    left join\n");
        query.append("    (\n");
        query.append("      select a.mn_code as mo_code,a.mn_src_type,a.mtrl_code,a.is_main,a.main_code,\n");
        // cmp_mpqty is the quantity already issued to the document material: initial LPN quantity
        // less bk_qty, less any remainder still on LPNs in state 4 or 6. For example, 50 issued, 5
        // bk and 10 remaining gives 35. Only positive totals are kept, and missing ones become 0
        // above.
        query.append("      sum(a.lpn_init_qty - a.bk_qty - (case when  a.lpn_mp_stat in (4,6) then a.remain_qty else 0 end)) as cmp_mpqty\n");
        query.append("      from bs_mn_lpn a join tmp_analy_store_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("      where 1=1\n");
        query.append("      and exists(select mo_code from tmp_analy_mo n where n.org_code=b.org_code and n.mo_code = b.mo_code)\n");
        query.append("      group by a.mn_code,a.mn_src_type,a.mtrl_code,a.is_main,a.main_code\n");
        query.append("      having sum(a.lpn_init_qty - a.bk_qty - (case when  a.lpn_mp_stat in (4,6) then a.remain_qty else 0 end)) > 0\n");
        query.append("    ) n\n");
        query.append("    on m.mn_code = n.mo_code and m.mtrl_code = n.mtrl_code and m.is_main = n.is_main and m.main_code = n.main_code\n");
        query.append("    left join bs_mtrl o on m.org_code=o.org_code and m.mtrl_code = o.mtrl_code\n");
        query.append("    where 1=1\n");
        query.append("    and exists(select t.mo_code from tmp_analy_mo t where m.org_code=t.org_code and m.mn_code = t.mo_code)\n");
        query.append("    and not exists(select mtrl_code from tmp_analy_remove_mtrl p where m.org_code=p.org_code and p.mtrl_code = m.mtrl_code)\n");
        // Drops a document's mtrl_spcl 4 rows when the document is in temp_mo and temp_mo has, for
        // the same plan and side, a row with side_cn 2 and either rw 2 or rw_cn 1.
        query.append("    and not exists\n");
        query.append("    (\n");
        query.append("      select u.mo_code from\n");
        query.append("      (select *\n");
        query.append("        from temp_mo a\n");
        query.append("        where exists(\n");
        query.append("          select 1\n");
        query.append("          from temp_mo x\n");
        query.append("           where x.side_cn=2\n");
        query.append("           and (x.rw=2 or x.rw_cn=1)\n");
        query.append("           and a.bom_side=x.bom_side\n");
        query.append("           and a.wplan_code=x.wplan_code\n");
        query.append("          )\n");
        query.append("     ) u\n");
        query.append("      where m.mn_code = u.mo_code and o.mtrl_spcl = 4\n");
        query.append("    )\n");
        query.append("    union \n");
        // Plan part: each plan's side-0 BOM rows, as analy_mo_type 2, less what the plan's
        // analysed orders already demand for the same material, main flag and main_code, so that
        // demand is not counted twice. For example, plan tn_qty 100 with orders demanding 70
        // leaves 30; cmp_mpqty is fixed at 0.
        query.append("    select a.analy_mo,a.analy_mo_type,a.mtrl_code,a.is_main,a.main_code,\n");
        query.append("    case when a.is_main = 'y'\n");
        query.append("      then a.dosage\n");
        query.append("      else (select max(k.dosage) from bs_wplan_mn_mtrl k \n");
        query.append("       where a.org_code=k.org_code and a.analy_mo = k.wplan_code \n");
        query.append("       and a.main_code = k.mtrl_code \n");
        query.append("       and k.is_main = 'y' and k.bom_side = 0) end as dosage,\n");
        query.append("    a.tn_qty-case when b.tn_qty is null then 0 else b.tn_qty end as tn_qty,\n");
        query.append("    a.tn_qty_s-case when b.tn_qty_s is null then 0 else b.tn_qty_s end as tn_qty_s,a.cmp_mpqty\n");
        query.append("    from\n");
        query.append("    (\n");
        query.append("      select org_code,wplan_code as analy_mo,2 as analy_mo_type,mtrl_code,is_main,main_code,dosage,tn_qty,\n");
        query.append("      case when tn_qty_s is null then 0 else tn_qty_s end as tn_qty_s,0 as cmp_mpqty\n");
        query.append("      from bs_wplan_mn_mtrl k\n");
        query.append("      where k.bom_side = 0\n");
        query.append("      and exists (select 1 from tmp_analy_wplan x where x.org_code=k.org_code and x.wplan_code=k.wplan_code)\n");
        query.append("      and not exists(select mtrl_code from tmp_analy_remove_mtrl j where j.org_code=k.org_code and k.mtrl_code = j.mtrl_code)\n");
        query.append("    ) a\n");
        query.append("    left join\n");
        query.append("    (\n");
        query.append("      select n.org_code,n.wplan_code as analy_mo,m.mtrl_code,m.is_main,m.main_code,sum(m.tn_qty) as tn_qty,sum(m.tn_qty_s) as tn_qty_s\n");
        query.append("      from bs_mn_mtrl m join tmp_analy_mo n on m.org_code=n.org_code and m.mn_code = n.mo_code\n");
        query.append("      where exists(select p.wplan_code from tmp_analy_wplan p where p.wplan_code = n.wplan_code)\n");
        query.append("      group by n.org_code,n.wplan_code,m.mtrl_code,m.is_main,m.main_code\n");
        query.append("    ) b on a.analy_mo = b.analy_mo and a.mtrl_code = b.mtrl_code and a.is_main = b.is_main and a.main_code = b.main_code\n");
        query.append(")\n");
        // This ordering sets allocation priority: by document type (0, then 1, then 2), then
        // analy_seq, then main rows before substitutes, then main_code and material code. seq
        // numbers the rows in that same order.
        query.append("select row_number() over(order by m.analy_mo_type,m.analy_seq,n.is_main desc,n.main_code,mtrl_code) as seq,m.analy_mo as analy_ref_code,\n");
        query.append("         m.analy_code,m.analy_mo_type as analy_ref_type,m.analy_seq,\n");
        query.append("         m.is_lockstock,n.mtrl_code,n.is_main,n.main_code,n.dosage,\n");
        query.append("         n.tn_qty,n.tn_qty_s,n.cmp_mpqty,m.p_qty,\n");
        // cur_tn_qty is the demand still to cover: tn_qty less cmp_mpqty, floored at 0. Demand 100
        // with 35 already issued gives 65, and demand 20 with 35 issued gives 0. The zero columns
        // are placeholders that the allocation loop fills.
        query.append("         case when n.tn_qty-n.cmp_mpqty<0 then 0 else n.tn_qty-n.cmp_mpqty end as cur_tn_qty,\n");
        query.append("         m.pbdate,3 as mtrlfull_stat,0 as mtrlfull_mqty,0 as ab_stock_qty,\n");
        query.append("         0 as stock_full_qty,0 as stock_unfull_qty,0 as ab_online_qty,\n");
        query.append("         0 as online_full_qty,0 as online_unfull_qty,0 as ab_prein_qty,\n");
        query.append("         0 as prein_full_qty,0 as prein_unfull_qty,0 as ab_way_qty,\n");
        query.append("         0 as way_full_qty,0 as way_unfull_qty,0 as mtrlfull_de_qty,\n");
        query.append("         0 as mtrlfull_bqty,0 as mtrlfull_less_qty,0 as prefull_less_qty\n");
        query.append(" from\n");
        query.append(" (\n");
        // Orders and picking orders are all marked is_lockstock 'y' in the log; only plans carry
        // their real flag.
        query.append("  select mo_code as analy_mo,mo_code as analy_code,p_qty,mtype as analy_mo_type,analy_seq,N'y' as is_lockstock,pbdate from tmp_analy_mo\n");
        query.append("  union\n");
        query.append("  select wplan_code as analy_mo,wplan_code as analy_code,p_qty,2 as analy_mo_type,analy_seq,is_lockstock,pbdate from tmp_analy_wplan\n");
        query.append(" ) m\n");
        query.append(" join temp_analy_log n on m.analy_mo = n.analy_mo\n");
        query.append(" order by m.analy_mo_type,m.analy_seq,n.is_main desc,n.main_code,mtrl_code\n");

        DataTable dsAnalyLog = masterDaoHelper.select(query.toString(), queryParams);

        // 库存
        query = new StringBuilder();
        // Per-material stock used by allocation, with the same LPN filters as the detail query,
        // summed across the selected stores. Only materials with qualifying stock appear;
        // materials found only in the log get zero rows later.
        query.append("with tmp_analy_remove_mtrl as(\n");
        query.append("  select org_code,mtrl_code from wms_remove_mtrl where org_code =:org_code\n");
        query.append("  union\n");
        query.append("  select org_code,mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("  ),\n");
        query.append("tmp_analy_mtrl_stock as (\n");
        query.append("  select a.mtrl_code,sum(lpn_qty) as sb_m_qty,sum(lpn_qty) as se_m_qty\n");
        query.append("  from bs_lpn_stock a join bs_store b on a.org_code=b.org_code and a.store_code = b.store_code\n");
        query.append("  where a.lpn_qty > 0\n");
        query.append("    and a.org_code = :org_code\n");
        query.append("    and a.qlty_stat = 2 \n");
        query.append("    and a.loc_stat = 1  \n");
        query.append("    and a.is_useup <> 'y' \n");
        query.append("    and (a.lpn_lock_type not in (3,4) \n");
        query.append("      or (a.lpn_lock_type=2 and exists (select 1 from wms_allot wa where wa.to_org_code=:org_code\n");
        query.append("    and wa.to_store_code in (:store_code_list) and a.ref_lock_code=wa.allot_code))) \n");
        query.append("    and a.is_rc <> 'y' \n");
        query.append("    and ((a.exp_date is null) or a.exp_date>=:current_date)\n");
        query.append("    and b.is_virtual='n' \n");//不考慮虛擬庫位
        query.append("    and a.store_code  in (:store_code_list) \n");
        query.append("    and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.org_code=m.org_code and a.mtrl_code = m.mtrl_code)\n");
        query.append("    group by a.mtrl_code\n");
        query.append("    ),\n");
        query.append("tmp_analy_hold_mtrl as (\n");
        query.append("   select mtrl_code,hold_qty\n");
        query.append("  from wms_hold_mtrl where org_code=:org_code order by mtrl_code),\n");
        query.append("tmp_analy_three_mtrl as (\n");//三产料
        query.append("  select mtrl_code,sum(three_qty) as three_qty\n");
        query.append("  from wms_three_mtrl \n");
        query.append("  where org_code=:org_code \n");
        query.append("   and store_code  in (:store_code_list) \n");
        query.append("   group by mtrl_code order by mtrl_code)\n");
        query.append("select a.mtrl_code,\n");
        query.append("(case when a.sb_m_qty is null then 0 else a.sb_m_qty end)\n");
        query.append("-(case when b.hold_qty is null then 0 else b.hold_qty end)\n");
        // Available stock is stock minus hold_qty plus three_qty, where three_qty counts only when
        // three_flag is nonzero. For example, stock 100, hold 20 and three 5 give 85 with the flag
        // on and 80 with it off. sb_m_qty keeps this opening value, while se_m_qty is drawn down
        // by allocation.
        query.append("+(case when c.three_qty is null or 0=:three_flag then 0 else c.three_qty end) as sb_m_qty,\n");
        query.append("(case when a.se_m_qty is null then 0 else a.se_m_qty end)\n");
        query.append("-(case when b.hold_qty is null then 0 else b.hold_qty end) \n");
        query.append("+(case when c.three_qty is null or 0=:three_flag then 0 else c.three_qty end) as se_m_qty\n");
        query.append("from tmp_analy_mtrl_stock a \n");
        query.append("left join tmp_analy_hold_mtrl b on a.mtrl_code=b.mtrl_code \n");
        query.append("left join tmp_analy_three_mtrl c on a.mtrl_code=c.mtrl_code\n");//三产

        DataTable dsAnalyMtrlStock = masterDaoHelper.select(query.toString(), queryParams);

        // 在线
        query = new StringBuilder();
        // Per-material online supply: the two parts described for the online detail, summed over
        // documents. ob_m_qty keeps the opening total, and oe_m_qty is drawn down by allocation.
        query.append("with tmp_analy_remove_mtrl as (\n");
        query.append("  select org_code,mtrl_code from wms_remove_mtrl where org_code =:org_code \n");
        query.append("  union\n");
        query.append("  select org_code,mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("),\n");
        query.append("tmp_mn_mo as (\n");
        query.append(" select mo_code,mo_stat,org_code,1 as mtype from bs_mo \n");
        query.append(" where org_code=:org_code and mo_stat<>4 and  is_over='n'\n");
        query.append(" and created_date>:before_date\n");
        query.append(" union \n");
        query.append(" select pmn_code,pmn_audit_stat,org_code,2 as mtype from wms_mn \n");
        query.append(" where org_code=:org_code and pmn_type=1 and pmn_audit_stat=2\n");
        query.append(" and created_date>:before_date\n");
        query.append(")\n");
        query.append("select mtrl_code,sum(ol_m_qty) as ob_m_qty,sum(ol_m_qty) as oe_m_qty from (\n");
        query.append("select a.mn_code as mo_code,a.mtrl_code,(case when a.lpn_mp_stat = 4 then 2 else 3 end) as ol_stat,\n");
        query.append("  sum(a.remain_qty) as ol_m_qty\n");
        query.append("    from bs_mn_lpn a join bs_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("        left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
        query.append("    where a.lpn_mp_stat in (4,6) \n");
        query.append("    and a.remain_qty > 0\n");
        query.append("    and b.org_code=:org_code\n");
        query.append("    and c.store_code in (:store_code_list) \n");
        query.append("    and b.is_over='n'\n");
        query.append("    and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.org_code=m.org_code and a.mtrl_code = m.mtrl_code)\n");
        query.append("    group by a.mn_code,a.mtrl_code,a.lpn_mp_stat\n");
        query.append("    union all\n");
        query.append("    select m.mn_code as mo_code,m.mtrl_code,1 as ol_stat,\n");
        query.append("     (case when n.mp_qty-m.tn_qty > 0 then n.mp_qty-m.tn_qty else 0 end) as ol_m_qty\n");
        query.append("    from\n");
        query.append("    (\n");
        query.append("    select a.mn_code,a.mtrl_code,sum(a.tn_qty) as tn_qty from bs_mn_mtrl a join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
        query.append("    where b.mo_stat in (1,2,3,5) \n");
        query.append("and a.org_code=:org_code\n");
        query.append("and c.store_code in (:store_code_list) \n");
        query.append("    group by a.mn_code,a.mtrl_code\n");
        query.append("    ) m\n");
        query.append("    join\n");
        query.append("    (\n");
        query.append("    select a.mn_code,a.mtrl_code,sum(a.lpn_init_qty-a.bk_qty) as mp_qty from bs_mn_lpn a \n");
        query.append("join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
        query.append("left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
        query.append("    where b.mo_stat in (1,2,3,5) \n");
        query.append("    and a.org_code=:org_code\n");
        query.append("    and a.lpn_mp_stat not in (4,6) \n");
        query.append("    and c.store_code in (:store_code_list) \n");
        query.append("    group by  a.mn_code,a.mtrl_code\n");
        query.append("    ) n on m.mn_code = n.mn_code and m.mtrl_code = n.mtrl_code\n");
        query.append("    where not exists(select mtrl_code from tmp_analy_remove_mtrl o where o.mtrl_code = m.mtrl_code)\n");
        query.append(") aa\n");
        query.append("group by mtrl_code\n");

        DataTable dsAnalyMtrlOnline = masterDaoHelper.select(query.toString(), queryParams);

        // 预收
        query = new StringBuilder();
        // Per-material pre-receipt supply. Each source is summed per material, then the two are
        // added together, so a material present in both sources gets one row. pb_m_qty keeps the
        // opening value, and pe_m_qty is drawn down by allocation.
        query.append("with tmp_analy_remove_mtrl as (\n");
        query.append("  select mtrl_code from wms_remove_mtrl where org_code =:org_code\n");
        query.append("  union\n");
        query.append("  select mtrl_code from bs_mtrl where org_code=:org_code and mtrl_spcl in (2,3,5)\n");
        query.append("  ),\n");
        query.append("tmp_summtrl as (\n");
        query.append("select c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
        query.append("from wms_store_cfm_hd a \n");
        query.append("inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n");
        query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
        query.append("where a.org_code=:org_code and a.is_scfm='n' and a.created_date>:before_date\n");
        query.append("and b.store_code in (:store_code_list) and b.qlty_stat in (1,2)  \n");
        query.append("and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.mtrl_code = m.mtrl_code)\n");
        query.append("group by c.mtrl_code\n");
        query.append("union all\n");
        query.append("select c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
        query.append("from wms_ro_hd a \n");
        query.append("inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
        query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
        query.append("where a.org_code=:org_code and a.ro_stat=1 and a.created_date>:before_date \n");
        query.append("and b.ro_lpn_stat  in (0,1) \n");
        query.append("and c.store_code in (:store_code_list) \n");
        query.append("and not exists(select mtrl_code from tmp_analy_remove_mtrl m where c.mtrl_code = m.mtrl_code)\n");
        query.append("and not exists(select 1 from wms_store_cfm_dt n where b.org_code=n.org_code and b.lpn=n.lpn and n.created_date>:before_date)\n");
        query.append("group by c.mtrl_code )\n");
        query.append("select mtrl_code,sum(pb_m_qty) pb_m_qty,sum(pe_m_qty) pe_m_qty from tmp_summtrl group by mtrl_code \n");

        DataTable dsAnalyMtrlPrein = masterDaoHelper.select(query.toString(), queryParams);

        // 组装子表数据以及其他字段数据
        List<String> dsDisMtrlCode = dsAnalyLog.stream().map(dr -> dr.getString("mtrl_code")).distinct().collect(Collectors.toList());

        // 子表数据为0生成数据
        for (String mtrlCode : dsDisMtrlCode) {
            // Each material in the log gets one row in each of the three summary tables. Lookups
            // would default to zero anyway, but balances are written back only into rows that
            // exist. Without these rows, a material with no supply would leave no negative balance
            // for the owe report in saveMtrlFullAnaly.
            boolean isInMtrlStock = dsAnalyMtrlStock.stream().anyMatch(row -> mtrlCode.equals(row.getString("mtrl_code")));
            if (!isInMtrlStock) {
                DataRowImpl analyMtrlStockRow = new DataRowImpl();
                analyMtrlStockRow.setString("org_code", orgCode);
                analyMtrlStockRow.setString("mtrl_code", mtrlCode);
                analyMtrlStockRow.setNumeric("sb_m_qty", BigDecimal.ZERO);
                analyMtrlStockRow.setNumeric("se_m_qty", BigDecimal.ZERO);
                dsAnalyMtrlStock.add(analyMtrlStockRow);
            }
            boolean isInMtrlOnline = dsAnalyMtrlOnline.stream().anyMatch(row -> mtrlCode.equals(row.getString("mtrl_code")));
            if (!isInMtrlOnline) {
                DataRowImpl analyMtrlOnlineRow = new DataRowImpl();
                analyMtrlOnlineRow.setString("org_code", orgCode);
                analyMtrlOnlineRow.setString("mtrl_code", mtrlCode);
                analyMtrlOnlineRow.setNumeric("ob_m_qty", BigDecimal.ZERO);
                analyMtrlOnlineRow.setNumeric("oe_m_qty", BigDecimal.ZERO);
                dsAnalyMtrlOnline.add(analyMtrlOnlineRow);
            }
            boolean isInMtrlPrein = dsAnalyMtrlPrein.stream().anyMatch(row -> mtrlCode.equals(row.getString("mtrl_code")));
            if (!isInMtrlPrein) {
                DataRowImpl analyMtrlPreinRow = new DataRowImpl();
                analyMtrlPreinRow.setString("org_code", orgCode);
                analyMtrlPreinRow.setString("mtrl_code", mtrlCode);
                analyMtrlPreinRow.setNumeric("pb_m_qty", BigDecimal.ZERO);
                analyMtrlPreinRow.setNumeric("pe_m_qty", BigDecimal.ZERO);
                dsAnalyMtrlPrein.add(analyMtrlPreinRow);
            }
        }

        /* ===== 齐套分析逻辑 ===============*/
        for (DataRow analyLogRow : dsAnalyLog.getRows()) {

            // 变量
            BigDecimal lAbStockQty = BigDecimal.ZERO;       // 可用库存量
            BigDecimal lAbOnlineQty = BigDecimal.ZERO;      // 可用在线量
            BigDecimal lAbPreInQty = BigDecimal.ZERO;       // 可用预收量
            BigDecimal lAbWayQty = BigDecimal.ZERO;         // 可用在途量

            BigDecimal lStockFullQty = BigDecimal.ZERO;     // 库存满足量
            BigDecimal lStockUnFullQty = BigDecimal.ZERO;   // 库存不足量

            BigDecimal lOnlineFullQty = BigDecimal.ZERO;    // 在线满足量
            BigDecimal lOnlineUnFullQty = BigDecimal.ZERO;  // 在线不足量

            BigDecimal lPreInFullQty = BigDecimal.ZERO;     // 预收满足量
            BigDecimal lPreInUnFullQty = BigDecimal.ZERO;   // 预收不足量

            BigDecimal lWayFullQty = BigDecimal.ZERO;       // 在途满足量
            BigDecimal lWayUnFullQty = BigDecimal.ZERO;     // 在途不足量

            BigDecimal lMtrlFullDeQty = BigDecimal.ZERO;    // 齐套差额数量
            BigDecimal lMtrlFullMqty = BigDecimal.ZERO;     // 可用满足量
            BigDecimal lMtrlFullBqty = BigDecimal.ZERO;     // 可用满足标准套数,满足量/标准用量
            BigDecimal lMtrlFullLessQty = BigDecimal.ZERO;  // 齐套缺料量
            BigDecimal lPreFullLessQty = BigDecimal.ZERO;   // 提前齐套缺料量

            // 获取数据
            String lMtrlCode = analyLogRow.getString("mtrl_code");
            // Each log row takes supply layer by layer (stock, then online, then pre-receipt, then
            // in-transit), each layer covering only what the one before left. Earlier rows consume
            // first because every layer's balance is written back before the next row. Example:
            // cur_tn_qty 100 with stock 60, online 30, pre-receipt 0 and in-transit 25 gives full
            // quantities 60, 30, 0 and 10, and a final shortfall of 0.
            BigDecimal lCurTnQty = analyLogRow.getNumeric("cur_tn_qty");
            Date lPbdate = analyLogRow.getDate("pbdate");
            // ===== 库存 =====
            List<DataRowImpl> stockFilterList = dsAnalyMtrlStock.stream().filter(row -> lMtrlCode.equals(row.getString("mtrl_code"))).collect(Collectors.toList());
            // Reads the running se_m_qty, which may already be negative from earlier rows. A zero
            // or negative balance leaves stock full at 0, so all of cur_tn_qty passes to the next
            // layer.
            lAbStockQty = stockFilterList.stream().map(row -> row.getNumeric("se_m_qty")).findFirst().orElse(BigDecimal.ZERO);
            if (NumberUtils.greater(lAbStockQty, BigDecimal.ZERO)) {
                if (NumberUtils.greater(lAbStockQty, lCurTnQty)) {
                    lStockFullQty = lCurTnQty;
                } else {
                    lStockFullQty = lAbStockQty;
                }
            }
            // Online and later layers are consulted only when this stock shortfall is above zero;
            // a row with cur_tn_qty 0 never reaches them.
            lStockUnFullQty = NumberUtils.subtract(lCurTnQty, lStockFullQty);

            // ===== 在线 =====
            if (NumberUtils.greater(lStockUnFullQty, BigDecimal.ZERO)) {
                // Online is read only after a stock shortfall. When stock covers the row,
                // lAbOnlineQty stays 0, and so do the pre-receipt and in-transit figures.
                lAbOnlineQty = dsAnalyMtrlOnline.stream()
                    .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")))
                    .map(row -> row.getNumeric("oe_m_qty"))
                    .findFirst().orElse(BigDecimal.ZERO);
                if (NumberUtils.greater(lAbOnlineQty, BigDecimal.ZERO)) {
                    if (NumberUtils.greater(lAbOnlineQty, lStockUnFullQty)) {
                        lOnlineFullQty = lStockUnFullQty;
                    } else {
                        lOnlineFullQty = lAbOnlineQty;
                    }
                }
                lOnlineUnFullQty = NumberUtils.subtract(lStockUnFullQty, lOnlineFullQty);
                // 更新在线剩余数量, 重新添加更新后的行
                BigDecimal oeMqty = NumberUtils.subtract(lAbOnlineQty, lStockUnFullQty);
                // The online balance drops by the whole stock shortfall, not only by what online
                // covered, so it can go negative: a balance of 30 against a shortfall of 40
                // becomes -10. That negative balance becomes the online shortage in the owe
                // report.
                List<DataRowImpl> filterList = dsAnalyMtrlOnline.stream()
                    .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")))
                    .collect(Collectors.toList());
                filterList.forEach(row -> {
                    dsAnalyMtrlOnline.remove(row);
                    row.setNumeric("oe_m_qty", oeMqty);
                    dsAnalyMtrlOnline.add(row);
                });

                // ===== 预收 =====
                if (NumberUtils.greater(lOnlineUnFullQty, BigDecimal.ZERO)) {
                    lAbPreInQty = dsAnalyMtrlPrein.stream()
                        .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")))
                        .map(row -> row.getNumeric("pe_m_qty"))
                        .findFirst().orElse(BigDecimal.ZERO);
                    if (NumberUtils.greater(lAbPreInQty, BigDecimal.ZERO)) {
                        if (NumberUtils.greater(lAbPreInQty, lOnlineUnFullQty)) {
                            lPreInFullQty = lOnlineUnFullQty;
                        } else {
                            lPreInFullQty = lAbPreInQty;
                        }
                    }
                    lPreInUnFullQty = NumberUtils.subtract(lOnlineUnFullQty, lPreInFullQty);
                    // 更新预收剩余数量, 回填
                    BigDecimal peMqty = NumberUtils.subtract(lAbPreInQty, lOnlineUnFullQty);
                    // Pre-receipt is updated the same way, by the full online shortfall: a balance
                    // of 0 against a shortfall of 10 becomes -10.
                    List<DataRowImpl> preInFilterList = dsAnalyMtrlPrein.stream()
                        .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")))
                        .collect(Collectors.toList());
                    preInFilterList.forEach(row -> {
                        dsAnalyMtrlPrein.remove(row);
                        row.setNumeric("pe_m_qty", peMqty);
                        dsAnalyMtrlPrein.add(row);
                    });

                    // ===== 在途 =====
                    if (NumberUtils.greater(lPreInUnFullQty, BigDecimal.ZERO)) {
                        // In-transit supply sums every arrival row of the material that still
                        // holds quantity and whose shifted arrival date is on or before this row's
                        // pbdate. Unlike the other layers, it can span several rows.
                        lAbWayQty = dsMtrlWayDt.stream()
                            .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")) && DateTimeUtils.lessEqual(row.getDate("pdh_date"), lPbdate) && NumberUtils.greater(row.getNumeric("we_m_qty"), BigDecimal.ZERO))
                            .map(row -> row.getNumeric("we_m_qty"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (NumberUtils.greater(lAbWayQty, BigDecimal.ZERO)) {
                            if (NumberUtils.greater(lAbWayQty, lPreInUnFullQty)) {
                                lWayFullQty = lPreInUnFullQty;
                            } else {
                                lWayFullQty = lAbWayQty;
                            }
                        }
                        lWayUnFullQty = NumberUtils.subtract(lPreInUnFullQty, lWayFullQty);
                        // 依次扣减在途明细剩余数量
                        BigDecimal lTmpQty = lPreInUnFullQty;
                        List<DataRowImpl> wayDtFilterList = dsMtrlWayDt.stream()
                            .filter(row -> lMtrlCode.equals(row.getString("mtrl_code")) && DateTimeUtils.lessEqual(row.getDate("pdh_date"), lPbdate) && NumberUtils.greater(row.getNumeric("we_m_qty"), BigDecimal.ZERO))
                            .collect(Collectors.toList());
                        // Arrivals are drawn down in list order by the pre-receipt shortfall. With
                        // a shortfall of 10 and rows of 6 and 8, the first drops to 0 and the
                        // second to 4. A shortfall larger than the total zeroes every row, and the
                        // excess is not kept in this table.
                        for (DataRowImpl dataRow : wayDtFilterList) {
                            BigDecimal lWeMqty = dataRow.getNumeric("we_m_qty");
                            dsMtrlWayDt.remove(dataRow);
                            if (NumberUtils.greaterEqual(lWeMqty, lTmpQty)) {
                                dataRow.setNumeric("we_m_qty", NumberUtils.subtract(lWeMqty, lTmpQty));
                                lTmpQty = BigDecimal.ZERO;
                            } else {
                                dataRow.setNumeric("we_m_qty", BigDecimal.ZERO);
                                lTmpQty = NumberUtils.subtract(lTmpQty, lWeMqty);
                            }
                            dsMtrlWayDt.add(dataRow);
                        }
                        // 回填库存可用剩余数量
                        BigDecimal seMqty = NumberUtils.subtract(lAbStockQty, lCurTnQty);
                        // Stock drops by the full cur_tn_qty whichever branch runs, because the
                        // four write-back blocks are identical. For example, a balance of 60
                        // against demand 100 leaves -40, which the owe report reads as the stock
                        // shortage.
                        stockFilterList.forEach(row -> {
                            dsAnalyMtrlStock.remove(row);
                            row.setNumeric("se_m_qty", seMqty);
                            dsAnalyMtrlStock.add(row);
                        });
                    } else {
                        // 回填库存可用剩余数量
                        BigDecimal seMqty = NumberUtils.subtract(lAbStockQty, lCurTnQty);
                        stockFilterList.forEach(row -> {
                            dsAnalyMtrlStock.remove(row);
                            row.setNumeric("se_m_qty", seMqty);
                            dsAnalyMtrlStock.add(row);
                        });
                    }

                } else {
                    // 回填库存可用剩余数量
                    BigDecimal seMqty = NumberUtils.subtract(lAbStockQty, lCurTnQty);
                    stockFilterList.forEach(row -> {
                        dsAnalyMtrlStock.remove(row);
                        row.setNumeric("se_m_qty", seMqty);
                        dsAnalyMtrlStock.add(row);
                    });
                }

            } else {
                // 回填库存可用剩余数量
                BigDecimal seMqty = NumberUtils.subtract(lAbStockQty, lCurTnQty);
                stockFilterList.forEach(row -> {
                    dsAnalyMtrlStock.remove(row);
                    row.setNumeric("se_m_qty", seMqty);
                    dsAnalyMtrlStock.add(row);
                });
            }

            // 获取当前料品齐套状态 mtrlfull_stat
            int iMtrlFullStat = 3;
            // Status starts at 3. mtrlFullCond picks how many layers, counting outward from stock,
            // count as fully covered (status 1), and preFullCond lets further layers give status
            // 2. Under condition 1 with preFullCond 3: covered by stock gives 1, covered once
            // online or pre-receipt is added gives 2, and needing in-transit gives 3.
            if (mtrlFullCond == 1) {
                if (NumberUtils.lessEqual(lStockUnFullQty, BigDecimal.ZERO)) {
                    iMtrlFullStat = 1;
                } else {
                    if (NumberUtils.lessEqual(lOnlineUnFullQty, BigDecimal.ZERO)) {
                        if (preFullCond == 2 || preFullCond == 3 || preFullCond == 4) {
                            iMtrlFullStat = 2;
                        }
                    } else {
                        if (NumberUtils.lessEqual(lPreInUnFullQty, BigDecimal.ZERO)) {
                            if (preFullCond == 3 || preFullCond == 4) {
                                iMtrlFullStat = 2;
                            }
                        } else {
                            if (NumberUtils.lessEqual(lWayUnFullQty, BigDecimal.ZERO)) {
                                if (preFullCond == 4) {
                                    iMtrlFullStat = 2;
                                }
                            }
                        }
                    }
                }
            }
            // Under condition 2, stock plus online decide status 1. Pre-receipt gives status 2
            // when preFullCond is 3 or 4, and in-transit only when it is 4.
            if (mtrlFullCond == 2) {
                if (NumberUtils.lessEqual(lStockUnFullQty, BigDecimal.ZERO) || NumberUtils.lessEqual(lOnlineUnFullQty, BigDecimal.ZERO)) {
                    iMtrlFullStat = 1;
                } else {
                    if (NumberUtils.lessEqual(lPreInUnFullQty, BigDecimal.ZERO)) {
                        if (preFullCond == 3 || preFullCond == 4) {
                            iMtrlFullStat = 2;
                        }
                    } else {
                        if (NumberUtils.lessEqual(lWayUnFullQty, BigDecimal.ZERO)) {
                            if (preFullCond == 4) {
                                iMtrlFullStat = 2;
                            }
                        }
                    }
                }
            }
            // Condition 3 adds pre-receipt to status 1; in-transit can still give status 2 under
            // preFullCond 4.
            if (mtrlFullCond == 3) {
                if (NumberUtils.lessEqual(lStockUnFullQty, BigDecimal.ZERO)
                    || NumberUtils.lessEqual(lOnlineUnFullQty, BigDecimal.ZERO)
                    || NumberUtils.lessEqual(lPreInUnFullQty, BigDecimal.ZERO)) {
                    iMtrlFullStat = 1;
                } else {
                    if (NumberUtils.lessEqual(lWayUnFullQty, BigDecimal.ZERO)) {
                        if (preFullCond == 4) {
                            iMtrlFullStat = 2;
                        }
                    }
                }
            }
            // Condition 4 counts all four layers toward status 1 and never yields 2. An
            // mtrlFullCond outside 1 to 4 leaves every row at 3, with the difference, satisfied
            // and shortage figures at 0.
            if (mtrlFullCond == 4) {
                if (NumberUtils.lessEqual(lStockUnFullQty, BigDecimal.ZERO)
                    || NumberUtils.lessEqual(lOnlineUnFullQty, BigDecimal.ZERO)
                    || NumberUtils.lessEqual(lPreInUnFullQty, BigDecimal.ZERO)
                    || NumberUtils.lessEqual(lWayUnFullQty, BigDecimal.ZERO)) {
                    iMtrlFullStat = 1;
                }
            }
            // 获取当前料品齐套差额量
            if (mtrlFullCond == 1) {
                // The difference is the sum of the available balances of the counted layers, as
                // read before this row's write-back, less cur_tn_qty. With stock 60, online 30 and
                // demand 100, condition 2 gives -10. Layers never consulted contribute 0.
                lMtrlFullDeQty = NumberUtils.subtract(lAbStockQty, lCurTnQty);
            }
            if (mtrlFullCond == 2) {
                lMtrlFullDeQty = NumberUtils.add(lAbStockQty, lAbOnlineQty).subtract(lCurTnQty);
            }

            // The sum of the three inner balances, shared by conditions 3 and 4; condition 4 then
            // adds the in-transit sum.
            BigDecimal deQtyAdd = NumberUtils.add(lAbStockQty, lAbOnlineQty, lAbPreInQty);
            if (mtrlFullCond == 3) {
                lMtrlFullDeQty = NumberUtils.subtract(deQtyAdd, lCurTnQty);
            }
            if (mtrlFullCond == 4) {
                lMtrlFullDeQty = NumberUtils.add(deQtyAdd, lAbWayQty).subtract(lCurTnQty);
            }
            // 获取当前料品可用满足量
            if (mtrlFullCond == 1) {
                // The satisfied quantity adds the full quantities of the counted layers; the
                // shortage is what remains unfilled after the last counted layer.
                lMtrlFullMqty = lStockFullQty;
                lMtrlFullLessQty = lStockUnFullQty;
            }
            if (mtrlFullCond == 2) {
                lMtrlFullMqty = NumberUtils.add(lStockFullQty, lOnlineFullQty);
                lMtrlFullLessQty = lOnlineUnFullQty;
            }
            BigDecimal mQtyAdd = NumberUtils.add(lStockFullQty, lOnlineFullQty, lPreInFullQty);
            if (mtrlFullCond == 3) {
                lMtrlFullMqty = mQtyAdd;
                lMtrlFullLessQty = lPreInUnFullQty;
            }
            if (mtrlFullCond == 4) {
                lMtrlFullMqty = NumberUtils.add(mQtyAdd, lWayFullQty);
                lMtrlFullLessQty = lWayUnFullQty;
            }
            // 获取当前料品提前齐套缺料量
            if (preFullCond == 1) {
                // The pre-kit shortage is what remains after the layer chosen by preFullCond; any
                // other value leaves it at 0.
                lPreFullLessQty = lStockUnFullQty;
            }
            if (preFullCond == 2) {
                lPreFullLessQty = lOnlineUnFullQty;
            }
            if (preFullCond == 3) {
                lPreFullLessQty = lPreInUnFullQty;
            }
            if (preFullCond == 4) {
                lPreFullLessQty = lWayUnFullQty;
            }

            // 获取可用满足标准套数
            BigDecimal dosage = analyLogRow.getNumeric("dosage");
            // Set count is (satisfied + cmp_mpqty) / dosage, rounded up at the dividend's scale.
            // For example, 10 satisfied and 5 issued with dosage 4 gives 15/4, which becomes 4 at
            // scale 0. A dosage of 0 or less falls back to the document's p_qty instead of
            // dividing.
            if (NumberUtils.greater(dosage, BigDecimal.ZERO)) {
                lMtrlFullBqty = NumberUtils.add(lMtrlFullMqty, analyLogRow.getNumeric("cmp_mpqty")).divide(dosage, RoundingMode.UP);
            } else {
                lMtrlFullBqty = analyLogRow.getNumeric("p_qty");
            }

            // Results are written onto the log row from getRows; dsAnalyLog is then passed on in
            // params and inserted as wms_analy_log.
            analyLogRow.setNumeric("ab_stock_qty", lAbStockQty);
            analyLogRow.setNumeric("stock_full_qty", lStockFullQty);
            analyLogRow.setNumeric("stock_unfull_qty", lStockUnFullQty);
            analyLogRow.setNumeric("ab_online_qty", lAbOnlineQty);
            analyLogRow.setNumeric("online_full_qty", lOnlineFullQty);
            analyLogRow.setNumeric("online_unfull_qty", lOnlineUnFullQty);
            analyLogRow.setNumeric("ab_prein_qty", lAbPreInQty);
            analyLogRow.setNumeric("prein_full_qty", lPreInFullQty);
            analyLogRow.setNumeric("prein_unfull_qty", lPreInUnFullQty);
            analyLogRow.setNumeric("ab_way_qty", lAbWayQty);
            analyLogRow.setNumeric("way_full_qty", lWayFullQty);
            analyLogRow.setNumeric("way_unfull_qty", lWayUnFullQty);
            analyLogRow.setInt("mtrlfull_stat", iMtrlFullStat);
            analyLogRow.setNumeric("mtrlfull_de_qty", lMtrlFullDeQty);
            analyLogRow.setNumeric("mtrlfull_mqty", lMtrlFullMqty);
            analyLogRow.setNumeric("mtrlfull_bqty", lMtrlFullBqty);
            analyLogRow.setNumeric("mtrlfull_less_qty", lMtrlFullLessQty);
            analyLogRow.setNumeric("prefull_less_qty", lPreFullLessQty);
        }

        // Settings and start time are returned because saveMtrlFullAnaly checks for mtrlfull_cond,
        // prefull_cond, three_flag and analy_bdate before it saves anything.
        params.setInt("mtrlfull_cond", mtrlFullCond);
        params.setInt("prefull_cond", preFullCond);
        params.setInt("three_flag", threeFlag);
        params.setDate("analy_bdate", currentTime);
        // 齐套分析返回相关数据表
        params.setObject("ds_remove_mtrl", dsRemoveMtrl);
        params.setObject("ds_hold_mtrl", dsHoldMtrl);
        params.setObject("ds_three_mtrl", dsThreeMtrl);
        // 各类数据
        params.setObject("ds_mtrl_stock_dt", dsMtrlStockDt);
        params.setObject("ds_mtrl_online_dt", dsMtrlOnlineDt);
        params.setObject("ds_mtrl_prein_dt", dsMtrlPreinDt);
        params.setObject("ds_mtrl_way_dt", dsMtrlWayDt);
        // 分析数据
        params.setObject("ds_mo", dsMo);
        params.setObject("ds_pmn", dsPmn);
        params.setObject("ds_wplan", dsWplan);
        params.setObject("ds_analy_log", dsAnalyLog);
        params.setObject("ds_analy_mtrl_stock", dsAnalyMtrlStock);
        params.setObject("ds_analy_mtrl_online", dsAnalyMtrlOnline);
        params.setObject("ds_analy_mtrl_prein", dsAnalyMtrlPrein);

        // Returned so that saveMtrlFullAnaly, given this same params row, releases the very lock
        // this run took.
        params.setObject("bs_anay_info", anayInfoRow);
    }

    /** 校验失败时把齐套分析标记置回完成，以免一直停在分析中 */
    private void releaseAnayInfo(DataRow anayInfoRow, Date currentTime) {
        // Builds an update of the lock row that uses anayInfoRow's values as old values and sets
        // status 2 and the end time, leaving anay_by unchanged. The in-memory row is not updated,
        // because the caller throws right after.
        DataRow releasedAnayInfo = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(releasedAnayInfo, anayInfoRow, "anay_info_type", "anay_by", "anay_info_stat", "anay_eof_date");
        releasedAnayInfo.setObject("anay_info_stat", 2);
        releasedAnayInfo.setObject("anay_eof_date", currentTime);
        masterDaoHelper.updateTable("bs_anay_info", releasedAnayInfo);
    }

    /**
     * 保存齐套分析结果
     **/
    @MasterTransactional
    public void saveMtrlFullAnaly(DataRow params) {
        // Besides these checked keys, params must supply the ds_* tables and bs_anay_info written
        // by mtrlFullAnalyse, plus store_codestr and remark for the header.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrlfull_cond", "prefull_cond", "three_flag", "analy_bdate"}, 0x03L);

        String orgCode = params.getString("org_code");
        String userCode = requestHelper.getUser().getUserCode();

        int mtrlFullCond = params.getInt("mtrlfull_cond");
        int preFullCond = params.getInt("prefull_cond");
        int threeFlag = params.getInt("three_flag");
        Date analyBdate = params.getDate("analy_bdate");

        // 生成新的分析单号
        DataRow analyCodeParams = new DataRowImpl();
        analyCodeParams.setString("dn_rule_code", "WMS_ANALY_CODE");
        analyCodeParams.setString("org_code", orgCode);
        // A fresh code for each save ties every inserted row together. Every later query filters
        // by org_code and this analy_code, so rows from earlier analyses are not touched.
        String analyCode = bsService.createCode(analyCodeParams);

        DataRow updateParams = new DataRowImpl();
        // 生产订单
        if (params.existsAndNotEmpty("ds_mo")) {
            DataTable dsMo = params.getObject("ds_mo", DataTable.class);
            dsMo.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            // wms_analy_mo rows keep mtrlfull_stat 3 from dsMo until the roll-up update below
            // replaces it.
            masterDaoHelper.insertTable("wms_analy_mo", dsMo);
        }

        // 领料单
        if (params.existsAndNotEmpty("ds_pmn")) {
            DataTable dsPmn = params.getObject("ds_pmn", DataTable.class);
            dsPmn.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
                // wms_analy_pmn also receives pmn_code as mn_code.
                row.setString("mn_code", row.getString("pmn_code"));
            });
            masterDaoHelper.insertTable("wms_analy_pmn", dsPmn);
        }

        // 生产计划
        if (params.existsAndNotEmpty("ds_wplan")) {
            DataTable dsWplan = params.getObject("ds_wplan", DataTable.class);
            dsWplan.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_wplan", dsWplan);
        }

        // 库存
        if (params.existsAndNotEmpty("ds_analy_mtrl_stock")) {
            DataTable dsAnalyMtrlStock = params.getObject("ds_analy_mtrl_stock", DataTable.class);
            dsAnalyMtrlStock.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_mtrl_stock", dsAnalyMtrlStock);
        }

        // Per-store stock detail is stamped like the other tables, but unlike the online,
        // pre-receipt and in-transit details it gets no seq.
        if (params.existsAndNotEmpty("ds_mtrl_stock_dt")) {
            DataTable dsMtrlStockDt = params.getObject("ds_mtrl_stock_dt", DataTable.class);
            dsMtrlStockDt.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_mtrl_stock_dt", dsMtrlStockDt);
        }

        // 在线
        if (params.existsAndNotEmpty("ds_analy_mtrl_online")) {
            DataTable dsAnalyMtrlOnline = params.getObject("ds_analy_mtrl_online", DataTable.class);
            dsAnalyMtrlOnline.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_mtrl_online", dsAnalyMtrlOnline);
        }

        if (params.existsAndNotEmpty("ds_mtrl_online_dt")) {
            DataTable dsMtrlOnlineDt = params.getObject("ds_mtrl_online_dt", DataTable.class);
            long seq = 0L;
            Iterator<DataRowImpl> it = dsMtrlOnlineDt.iterator();
            while (it.hasNext()) {
                DataRow dataRow = it.next();
                // Rows without analy_ref_code are removed through the iterator and skipped in
                // numbering, so seq counts kept rows only. With rows A, blank, B, A gets 1 and B
                // gets 2.
                if (dataRow.existsAndNotEmpty("analy_ref_code")) {
                    seq += 1L;
                    dataRow.setString("org_code", orgCode);
                    dataRow.setString("analy_code", analyCode);
                    dataRow.setLong("seq", seq);
                } else {
                    it.remove();
                }
            }
            masterDaoHelper.insertTable("wms_analy_mtrl_online_dt", dsMtrlOnlineDt);
        }

        // 预收
        if (params.existsAndNotEmpty("ds_analy_mtrl_prein")) {
            DataTable dsAnalyMtrlPrein = params.getObject("ds_analy_mtrl_prein", DataTable.class);
            dsAnalyMtrlPrein.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_mtrl_prein", dsAnalyMtrlPrein);
        }

        // Pre-receipt and in-transit detail rows are numbered from 1 in table order. In-transit
        // rows carry the balances left by allocation.
        if (params.existsAndNotEmpty("ds_mtrl_prein_dt")) {
            DataTable dsMtrlPreinDt = params.getObject("ds_mtrl_prein_dt", DataTable.class);
            long seq = 0L;
            for (DataRowImpl dataRow : dsMtrlPreinDt.getRows()) {
                seq += 1L;
                dataRow.setString("org_code", orgCode);
                dataRow.setString("analy_code", analyCode);
                dataRow.setLong("seq", seq);
            }
            masterDaoHelper.insertTable("wms_analy_mtrl_prein_dt", dsMtrlPreinDt);
        }

        // 在途
        if (params.existsAndNotEmpty("ds_mtrl_way_dt")) {
            DataTable dsMtrlWayDt = params.getObject("ds_mtrl_way_dt", DataTable.class);
            long seq = 0L;
            for (DataRowImpl dataRow : dsMtrlWayDt.getRows()) {
                seq += 1L;
                dataRow.setString("org_code", orgCode);
                dataRow.setString("analy_code", analyCode);
                dataRow.setLong("seq", seq);
            }
            masterDaoHelper.insertTable("wms_analy_mtrl_way_dt", dsMtrlWayDt);
        }

        // 齐套日志
        if (params.existsAndNotEmpty("ds_analy_log")) {
            // The log rows already hold every allocation result. They are inserted before the
            // roll-up updates below, which read wms_analy_log by analy_code.
            DataTable dsAnalyLog = params.getObject("ds_analy_log", DataTable.class);
            dsAnalyLog.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("analy_code", analyCode);
            });
            masterDaoHelper.insertTable("wms_analy_log", dsAnalyLog);
        }

        // 插入不参与分析的料品
        if (params.existsAndNotEmpty("ds_remove_mtrl")) {
            // Snapshot tables are stamped only with analy_code; their rows already carry org_code
            // from the loading queries.
            DataTable dsRemoveMtrl = params.getObject("ds_remove_mtrl", DataTable.class);
            dsRemoveMtrl.forEach(row -> row.setString("analy_code", analyCode));
            masterDaoHelper.insertTable("wms_analy_remove_mtrl", dsRemoveMtrl);
        }

        // 插入料品保留信息
        if (params.existsAndNotEmpty("ds_hold_mtrl")) {
            DataTable dsHoldMtrl = params.getObject("ds_hold_mtrl", DataTable.class);
            dsHoldMtrl.forEach(row -> row.setString("analy_code", analyCode));
            masterDaoHelper.insertTable("wms_analy_hold_mtrl", dsHoldMtrl);
        }

        // 插入三产
        if (params.existsAndNotEmpty("ds_three_mtrl")) {
            DataTable dsThreeMtrl = params.getObject("ds_three_mtrl", DataTable.class);
            dsThreeMtrl.forEach(row -> row.setString("analy_code", analyCode));
            masterDaoHelper.insertTable("wms_analy_three_mtrl", dsThreeMtrl);
        }

        // 更新生产订单，领料单，生产计划，生产订单表齐套状态
        Date updatedDate = masterDaoHelper.getServerDateTime(true);
        // updateParams carries the keys shared by every statement below; i_mtrlfull_cond and
        // i_prefull_cond are added later, just before the owe query.
        updateParams.setString("org_code", orgCode);
        updateParams.setString("analy_code", analyCode);
        updateParams.setString("updated_by", userCode);
        updateParams.setDate("updated_date", updatedDate);

        // 更新生产订单 wms_analy_mo
        StringBuilder query = new StringBuilder();
        // Each order header gets the highest mtrlfull_stat among its type-0 log rows, or 1 when it
        // has none. For example, log statuses 1, 1 and 3 give 3, so one uncovered material marks
        // the whole order.
        query.append("update wms_analy_mo n set \n");
        query.append("mtrlfull_stat = \n");
        query.append("case when (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where n.org_code = m.org_code\n");
        query.append("       and m.analy_code=:analy_code \n");
        query.append("       and n.mo_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 0\n");
        query.append("      ) is null then 1 \n");
        query.append(" else (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where  n.org_code = m.org_code\n");
        query.append("       and m.analy_code=:analy_code \n");
        query.append("       and n.mo_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 0\n");
        query.append("      ) end ,\n");
        // Set count per order: sum mtrlfull_bqty within each main_code group (a main material plus
        // its substitutes), over rows with tn_qty above 0, then take the smallest group sum; with
        // no such rows it is 0. For example, group A summing 3 + 2 and group C at 4 give 4.
        query.append("mtrlfull_bqty = \n");
        query.append("case when (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code\n");
        query.append("           and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.mo_code\n");
        query.append("        and analy_ref_type = 0\n");
        query.append("        and tn_qty > 0\n");
        query.append("        group by       analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.mo_code = o.analy_ref_code and o.analy_ref_type = 0\n");
        query.append("      ) is null then 0 \n");
        query.append("  else\n");
        query.append("      (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code        \n");
        query.append("        and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.mo_code\n");
        query.append("        and analy_ref_type = 0\n");
        query.append("        and tn_qty > 0\n");
        query.append("        group by analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.mo_code = o.analy_ref_code and o.analy_ref_type = 0\n");
        query.append("  ) end,\n");
        query.append("updated_by =:updated_by,updated_date=:updated_date\n");
        query.append("where n.org_code=:org_code and n.analy_code=:analy_code \n");

        masterDaoHelper.update(query.toString(), updateParams);

        // 更新领料单 wms_analy_pmn
        query = new StringBuilder();
        // The same roll-up for picking orders, over type-1 log rows matched by pmn_code.
        query.append("update wms_analy_pmn n set \n");
        query.append("mtrlfull_stat = \n");
        query.append("case when (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where n.org_code = m.org_code\n");
        query.append("       and m.analy_code=:analy_code \n");
        query.append("       and n.pmn_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 1\n");
        query.append("      ) is null then 1 \n");
        query.append(" else (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where n.org_code = m.org_code\n");
        query.append("       and m.analy_code=:analy_code \n");
        query.append("       and n.pmn_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 1\n");
        query.append("      ) end ,\n");
        query.append("mtrlfull_bqty = \n");
        query.append("case when (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code\n");
        query.append("        and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.pmn_code\n");
        query.append("        and analy_ref_type = 1\n");
        query.append("           and tn_qty > 0\n");
        query.append("        group by       analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.pmn_code = o.analy_ref_code and o.analy_ref_type = 1\n");
        query.append("      ) is null then 0 \n");
        query.append("  else\n");
        query.append("      (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code\n");
        query.append("        and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.pmn_code\n");
        query.append("        and analy_ref_type = 1\n");
        query.append("           and tn_qty > 0\n");
        query.append("        group by analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.pmn_code = o.analy_ref_code and o.analy_ref_type = 1\n");
        query.append("  ) end,\n");
        query.append("updated_by =:updated_by,updated_date=:updated_date       \n");
        query.append("where n.org_code=:org_code and n.analy_code=:analy_code \n");

        masterDaoHelper.update(query.toString(), updateParams);

        // 更新生产计划 wms_analy_wplan
        query = new StringBuilder();
        // The same roll-up for plans, over type-2 log rows matched by wplan_code.
        query.append("update wms_analy_wplan n set \n");
        query.append("mtrlfull_stat = \n");
        query.append("case when (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where n.org_code = m.org_code\n");
        query.append("        and m.analy_code=:analy_code \n");
        query.append("       and n.wplan_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 2\n");
        query.append("      ) is null then 1 \n");
        query.append(" else (select max(mtrlfull_stat) as mtrlfull_stat\n");
        query.append("       from wms_analy_log m\n");
        query.append("       where n.org_code = m.org_code\n");
        query.append("        and m.analy_code=:analy_code \n");
        query.append("       and n.wplan_code = m.analy_ref_code\n");
        query.append("       and m.analy_ref_type = 2\n");
        query.append("      ) end ,\n");
        query.append("mtrlfull_bqty = \n");
        query.append("case when (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code\n");
        query.append("        and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.wplan_code\n");
        query.append("        and analy_ref_type = 2\n");
        query.append("           and tn_qty > 0\n");
        query.append("        group by       analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.wplan_code = o.analy_ref_code and o.analy_ref_type = 2\n");
        query.append("      ) is null then 0 \n");
        query.append("  else\n");
        query.append("      (select min(o.mtrlfull_bqty)\n");
        query.append("      from\n");
        query.append("      (\n");
        query.append("        select analy_ref_code,analy_ref_type,main_code,\n");
        query.append("        sum(mtrlfull_bqty) as mtrlfull_bqty\n");
        query.append("        from wms_analy_log\n");
        query.append("        where org_code = n.org_code\n");
        query.append("        and analy_code=:analy_code \n");
        query.append("        and analy_ref_code = n.wplan_code\n");
        query.append("        and analy_ref_type = 2\n");
        query.append("           and tn_qty > 0\n");
        query.append("        group by analy_ref_code,analy_ref_type,main_code\n");
        query.append("      ) o\n");
        query.append("      where n.wplan_code = o.analy_ref_code and o.analy_ref_type = 2\n");
        query.append("  ) end,\n");
        query.append("updated_by =:updated_by,updated_date=:updated_date       \n");
        query.append("where n.org_code=:org_code and n.analy_code=:analy_code\n");

        masterDaoHelper.update(query.toString(), updateParams);

        // 更新生产订单表 bs_mo_analy
        query = new StringBuilder();
        query.append("  select org_code, analy_code, mo_code, mtrlfull_stat, mtrlfull_bqty \n");
        query.append("  from wms_analy_mo \n");
        query.append("  where org_code =:org_code and analy_code = :analy_code \n");

        // Reads back the rolled-up order headers so their status and set count can be copied into
        // bs_mo_analy.
        DataTable dsAnalyMo = masterDaoHelper.select(query.toString(), updateParams);

        dsAnalyMo.forEach(drMo -> {
            // checkData with code 0 is used here as a lookup. A null result inserts a new
            // bs_mo_analy row. Otherwise the stored row's values become old values, and status,
            // analy_code and set count are overwritten.
            DataRow drMoAnaly = checkHelper.checkData("bs_mo_analy", drMo, 0L);
            if (drMoAnaly == null) {
                DataRow bsMoAnaly = DataRowImpl.create()
                    .setObject("org_code", drMo.getObject("org_code"))
                    .setObject("mo_code", drMo.getObject("mo_code"))
                    .setObject("mtrlfull_stat", drMo.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drMo.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drMo.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.insertTable("bs_mo_analy", bsMoAnaly);
            } else {
                DataRow updateMoAnaly = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateMoAnaly, drMoAnaly, new String[]{"org_code", "mo_code", "mtrlfull_stat", "analy_code", "mtrlfull_bqty"});
                updateMoAnaly.setObject("mtrlfull_stat", drMo.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drMo.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drMo.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.updateTable("bs_mo_analy", updateMoAnaly);
            }
        });

        // 更新领料单表 wms_mn_analy
        query = new StringBuilder();
        // pmn_code is aliased to mn_code so that the lookup and the insert use wms_mn_analy's
        // column name.
        query.append("  select org_code, analy_code, pmn_code mn_code, mtrlfull_stat, mtrlfull_bqty \n");
        query.append("  from wms_analy_pmn \n");
        query.append("  where org_code =:org_code and analy_code = :analy_code \n");

        DataTable dsAnalyPmn = masterDaoHelper.select(query.toString(), updateParams);

        dsAnalyPmn.forEach(drPmn -> {
            DataRow drMnAnaly = checkHelper.checkData("wms_mn_analy", drPmn, 0L);
            if (drMnAnaly == null) {
                DataRow wmsMnAnaly = DataRowImpl.create()
                    .setObject("org_code", drPmn.getObject("org_code"))
                    .setObject("mn_code", drPmn.getObject("mn_code"))
                    .setObject("mtrlfull_stat", drPmn.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drPmn.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drPmn.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.insertTable("wms_mn_analy", wmsMnAnaly);
            } else {
                DataRow updateMnAnaly = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateMnAnaly, drMnAnaly, new String[]{"org_code", "mn_code", "mtrlfull_stat", "analy_code", "mtrlfull_bqty"});
                updateMnAnaly.setObject("mtrlfull_stat", drPmn.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drPmn.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drPmn.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.updateTable("wms_mn_analy", updateMnAnaly);
            }
        });

        // 更新生产计划表 bs_wplan_analy
        query = new StringBuilder();
        query.append("  select org_code, analy_code, wplan_code, mtrlfull_stat, mtrlfull_bqty \n");
        query.append("  from wms_analy_wplan \n");
        query.append("  where org_code =:org_code and analy_code = :analy_code \n");

        DataTable dsAnalyWplan = masterDaoHelper.select(query.toString(), updateParams);

        dsAnalyWplan.forEach(drWplan -> {
            DataRow drWplanAnaly = checkHelper.checkData("bs_wplan_analy", drWplan, 0L);
            if (drWplanAnaly == null) {
                // A new plan row gets is_lockstock 'n'. An existing row keeps its lock flag, since
                // the update sets only status, analy_code and set count.
                DataRow bsWplanAnaly = DataRowImpl.create()
                    .setObject("org_code", drWplan.getObject("org_code"))
                    .setObject("wplan_code", drWplan.getObject("wplan_code"))
                    .setObject("is_lockstock", "n")
                    .setObject("mtrlfull_stat", drWplan.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drWplan.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drWplan.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.insertTable("bs_wplan_analy", bsWplanAnaly);
            } else {
                DataRow updateWplanAnaly = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateWplanAnaly, drWplanAnaly, new String[]{"org_code", "wplan_code", "mtrlfull_stat", "analy_code", "mtrlfull_bqty"});
                updateWplanAnaly.setObject("mtrlfull_stat", drWplan.getObject("mtrlfull_stat"))
                    .setObject("analy_code", drWplan.getObject("analy_code"))
                    .setObject("mtrlfull_bqty", drWplan.getNumeric("mtrlfull_bqty"));
                masterDaoHelper.updateTable("bs_wplan_analy", updateWplanAnaly);
            }
        });

        // 插入齐套物料报表
        query = new StringBuilder();
        // Report rows per material and day: sums of demand, remaining demand and satisfied
        // quantity, plus the lowest difference, across order and picking-order log rows with
        // tn_qty above 0. The day is formatted as text so that times within one day group
        // together.
        query.append("select a.org_code,analy_code,\n");
        query.append("       mtrl_code,\n");
        query.append("       to_char(b.seq_date,'yyyy-MM-dd') as tn_date,\n");//rpt日期增加时分秒则不聚合
        query.append("       sum(tn_qty) as analy_tn_qty,\n");
        query.append("       sum(cur_tn_qty) as true_tn_qty,\n");
        query.append("       sum(mtrlfull_mqty) as full_qty,\n");
        query.append("       min(mtrlfull_de_qty) as de_qty\n");
        query.append("from wms_analy_log a\n");
        query.append("join\n");
        query.append("(\n");
        // An order's day is its tb_date, or pbdate when that is null; a picking order's day is its
        // audit_date.
        query.append("  select org_code,mo_code as analy_mo,case when tb_date is null then pbdate else tb_date end as seq_date \n");
        query.append("   from wms_analy_mo where org_code=:org_code and analy_code=:analy_code\n");
        query.append("  union\n");
        query.append("  select org_code,pmn_code as analy_mo,audit_date as seq_date \n");
        query.append("   from wms_analy_pmn where analy_code=:analy_code) b on a.analy_ref_code = b.analy_mo and a.analy_ref_type in (0,1)\n");
        query.append("where tn_qty > 0 and a.org_code=:org_code and analy_code=:analy_code\n");
        query.append(" group by a.org_code,analy_code,mtrl_code,to_char(b.seq_date,'yyyy-MM-dd')\n");

        DataTable dsAnalyMtrlRpt = masterDaoHelper.select(query.toString(), updateParams);

        //将字符串tn_date转换为date类型
        dsAnalyMtrlRpt.forEach(drAnalyMtrlRpt -> {
            // The grouped day text is parsed back with yyyy-MM-dd; a parse failure is rethrown as
            // BusinessException and fails the save.
            if (drAnalyMtrlRpt.existsAndNotEmpty("tn_date")) {
                DateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    drAnalyMtrlRpt.setDate("tn_date", sFormat.parse(drAnalyMtrlRpt.getString("tn_date")));
                } catch (ParseException e) {
                    throw new BusinessException(e.getMessage(), e);
                }
            } else {
                // A row with no day gets the current server time instead.
                drAnalyMtrlRpt.setDate("tn_date", masterDaoHelper.getServerDateTime());
            }
        });

        // The report reads only log and header tables, so it reflects rows inserted earlier in
        // this save.
        masterDaoHelper.insertTable("wms_analy_mtrl_rpt", dsAnalyMtrlRpt);

        // 插入欠料 wms_analy_mtrl_owe
        query = new StringBuilder();
        // Owe rows full-join the stock, online and pre-receipt balances per material, so a
        // material in any one table appears. For conditions 1 to 3 the shortage is the absolute
        // value of the negative balance allocation left in the last counted layer; for condition 4
        // it is the summed log shortage. Condition 1 with se_m_qty -40 gives 40, and a
        // non-negative balance gives 0.
        query.append("select case when c.org_code is null then d.org_code else c.org_code end as org_code,:analy_code as analy_code,\n");
        query.append("      case when c.mtrl_code is null then d.mtrl_code else c.mtrl_code end as mtrl_code,\n");
        query.append("      c.sb_m_qty,c.se_m_qty,c.ob_m_qty,c.oe_m_qty,d.pb_m_qty,d.pe_m_qty,\n");
        query.append("      case when :i_mtrlfull_cond = 1 and c.se_m_qty < 0 then abs(c.se_m_qty)\n");
        query.append("           when :i_mtrlfull_cond = 2 and c.oe_m_qty < 0 then abs(c.oe_m_qty)\n");
        query.append("           when :i_mtrlfull_cond = 3 and d.pe_m_qty < 0 then abs(d.pe_m_qty)\n");
        query.append("           when :i_mtrlfull_cond = 4 and e.mtrlfull_less_qty is not null then e.mtrlfull_less_qty\n");
        query.append("           else 0 end as mtrlfull_less_qty,\n");
        query.append("      case when :i_prefull_cond = 1 and c.se_m_qty < 0 then abs(c.se_m_qty)\n");
        query.append("           when :i_prefull_cond = 2 and c.oe_m_qty < 0 then abs(c.oe_m_qty)\n");
        query.append("           when :i_prefull_cond = 3 and d.pe_m_qty < 0 then abs(d.pe_m_qty)\n");
        query.append("           when :i_prefull_cond = 4 and e.prefull_less_qty is not null  then e.prefull_less_qty\n");
        query.append("           else 0 end as prefull_less_qty\n");
        query.append("from\n");
        query.append("(\n");
        query.append("  select case when a.mtrl_code is null then b.mtrl_code else a.mtrl_code end as mtrl_code,\n");
        query.append("    case when a.org_code is null then b.org_code else a.org_code end as org_code, \n");
        query.append("    a.sb_m_qty,a.se_m_qty,b.ob_m_qty,b.oe_m_qty\n");
        query.append("  from\n");
        query.append("  (\n");
        query.append("    select org_code,mtrl_code,sb_m_qty,se_m_qty from wms_analy_mtrl_stock where org_code=:org_code and analy_code=:analy_code\n");
        query.append("  ) a\n");
        query.append("  full join\n");
        query.append("  (\n");
        query.append("    select org_code,mtrl_code,ob_m_qty,oe_m_qty from wms_analy_mtrl_online where org_code=:org_code and analy_code=:analy_code\n");
        query.append("  ) b on a.mtrl_code = b.mtrl_code\n");
        query.append(") c\n");
        query.append("full join\n");
        query.append("(\n");
        query.append("  select org_code,mtrl_code,pb_m_qty,pe_m_qty from wms_analy_mtrl_prein where org_code=:org_code and analy_code=:analy_code\n");
        query.append(") d on c.mtrl_code = d.mtrl_code\n");
        query.append("left join\n");
        query.append("(\n");
        query.append("  select org_code,mtrl_code,sum(mtrlfull_less_qty) as mtrlfull_less_qty,\n");
        query.append("         sum(prefull_less_qty) as prefull_less_qty\n");
        query.append("  from wms_analy_log where org_code=:org_code and analy_code=:analy_code\n");
        query.append("  group by org_code,mtrl_code\n");
        query.append(") e on c.mtrl_code = e.mtrl_code and c.org_code = e.org_code \n");

        // The conditions are bound only here because the owe query is the only statement that
        // reads them.
        updateParams.setInt("i_mtrlfull_cond", mtrlFullCond);
        updateParams.setInt("i_prefull_cond", preFullCond);

        DataTable dsAnalyMtrlOwe = masterDaoHelper.select(query.toString(), updateParams);

        // Owe rows are inserted as read; org_code and analy_code come from the query itself.
        masterDaoHelper.insertTable("wms_analy_mtrl_owe", dsAnalyMtrlOwe);

        // 生成wms_analy_hd
        DataRow wmsAnalyHd = new DataRowImpl();
        // Header row: status 2, the settings used, the start time from mtrlFullAnalyse, the end
        // time from this save, and store list and remark taken from params.
        wmsAnalyHd.setString("org_code", orgCode);
        wmsAnalyHd.setString("analy_code", analyCode);
        wmsAnalyHd.setString("analy_user", userCode);
        wmsAnalyHd.setInt("analy_stat", 0x02);
        wmsAnalyHd.setInt("mtrlfull_cond", mtrlFullCond);
        wmsAnalyHd.setInt("prefull_cond", preFullCond);
        wmsAnalyHd.setInt("three_flag", threeFlag);
        wmsAnalyHd.setDate("analy_bdate", analyBdate);
        wmsAnalyHd.setDate("analy_edate", updatedDate);
        wmsAnalyHd.setString("store_codestr", params.getString("store_codestr"));
        wmsAnalyHd.setString("remark", params.getString("remark"));

        masterDaoHelper.insertTable("wms_analy_hd", wmsAnalyHd);

        // 更新bs_anay_info
        DataRow oldAnayInfoRow = params.getObject("bs_anay_info", DataRow.class);
        // Old values come from the bs_anay_info row that mtrlFullAnalyse left in params, matching
        // what it wrote to the lock. Status 2 and the end time then free the lock for the next
        // run.
        DataRow updatedAnayInfo = new DataRowImpl();
        updatedAnayInfo.setObject("old_anay_info_type", oldAnayInfoRow.getObject("anay_info_type"));
        updatedAnayInfo.setObject("old_anay_by", oldAnayInfoRow.getObject("anay_by"));
        updatedAnayInfo.setObject("old_anay_info_stat", oldAnayInfoRow.getObject("anay_info_stat"));
        updatedAnayInfo.setObject("old_anay_eof_date", oldAnayInfoRow.getObject("anay_eof_date"));
        updatedAnayInfo.setObject("anay_by", userCode);
        updatedAnayInfo.setObject("anay_info_stat", 0x02);
        updatedAnayInfo.setObject("anay_eof_date", updatedDate);

        masterDaoHelper.updateTable("bs_anay_info", updatedAnayInfo);

        // The message is formatted with the new analysis code and returned through params under
        // _error_message_.
        params.setString("_error_message_", messageHelper.getAsFormat("wms.msg.0668", analyCode));
    }
}
