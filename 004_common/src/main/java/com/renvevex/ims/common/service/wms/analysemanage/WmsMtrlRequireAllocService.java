/*
 * Reallocates material demand in two calls that share one parameter row. mtrlRequireAlloc marks
 * the type-4 bs_anay_info row as running (stat 1) and refuses to start while it is already
 * running. It then rejects demand budgets whose non-main materials have no main entry, loads
 * stock, online, pre-receipt and committed-demand snapshots, and shares the remaining quantity
 * among the chosen unlocked budgets in memory. Apart from the status row it writes nothing; its
 * results go back into params under ds_* keys. saveMtrlRequireAlloc takes that same row, stores
 * everything under a new allocation code, writes the allocated quantities back to bs_wplan_mn_mtrl
 * and sets the status row to stat 2.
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
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Both public methods use the checkHelper, requestHelper, masterDaoHelper and messageHelper
 * members inherited from BaseService, and they work as a pair. mtrlRequireAlloc fills the params
 * row, and saveMtrlRequireAlloc reads the keys it set, such as alloc_bdate, mtrlfull_cond,
 * bs_anay_info and the ds_* tables.
 */
public class WmsMtrlRequireAllocService extends BaseService {

	/**
	 * Reads the per-organisation parameters bsp005, bsp006 and bsp010 as ints. mtrlRequireAlloc
	 * only passes these values on through params.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Used only to generate the allocation code from the WMS_ALLOC_CODE numbering rule.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * 物料需求重新分配
	 *
	 * @param params
	 */
	public void mtrlRequireAlloc(DataRow params) {
		// Only org_code and store_codestr are checked here. pre_alloc_wplan_table is read further
		// down and streamed without any check, so callers must always supply it, even when it has
		// no rows.
		checkHelper.checkParams(params, new String[] { "org_code", "store_codestr" }, 3L);
		String message = "";
		String userCode = requestHelper.getUser().getUserCode();
		// This single server timestamp is used three ways: as :current_date for the expiry
		// filters, as the analysis start time on the status row, and as alloc_bdate for the save
		// step.
		Date currentTime = masterDaoHelper.getServerDateTime();

		String orgCode = params.getString("org_code");
		// These three organisation settings take no part in the allocation below. They are
		// returned in params, and mtrlfull_cond is stored on the wms_alloc_hd header by
		// saveMtrlRequireAlloc.
		int mtrlFullCond = bsOrgPrmService.getInt(orgCode, "bsp005", true);// 物料齐套条件
		int preFullCond = bsOrgPrmService.getInt(orgCode, "bsp006", true);// 预采齐套条件
		int threeFlag = bsOrgPrmService.getInt(orgCode, "bsp010", true);// 三层逻辑分配标识
		// The codes are split on commas without trimming. For example, "S01,S02" gives [S01, S02],
		// but "S01, S02" gives "S01" and " S02", and the leading space stops the second code from
		// matching in the :store_code_list filters.
		String[] storeCodes = params.getString("store_codestr").split(",");
		List<String> storeCodeList = Arrays.asList(storeCodes);
		// Every query below only looks at records created after this cutoff (some queries use >=).
		// The cutoff is computed from the server time with an offset of 6.
		Date beforeDate = CoreUtils.beforeOfMonth(currentTime, 6);

		// 获取选择进行重新分配的需求预算单号
		DataTable bsWplanDataTable = params.getObject("pre_alloc_wplan_table", DataTable.class);
		// Each row of the caller's table must carry wplan_code. The collected codes become
		// :wplan_code_list, which limits the unlocked demand budgets that take part in this run.
		List<String> bsWplanList = bsWplanDataTable.stream().map(dataRow -> dataRow.getString("wplan_code"))
				.collect(Collectors.toList());

		// All queries below share this one named-parameter row. Keys that a query does not
		// reference are simply unused by that statement.
		DataRow queryParams = new DataRowImpl();
		queryParams.setString("org_code", orgCode);
		queryParams.setInt("three_flag", threeFlag);
		queryParams.setDate("current_date", currentTime);
		queryParams.setDate("before_date", beforeDate);
		queryParams.setObject("store_code_list", storeCodeList);
		queryParams.setObject("wplan_code_list", bsWplanList);

		// 查询物料需求分析状态是否可用
		String queryAnayInfo = "select anay_info_type, anay_info_stat, anay_by, anay_bof_date, anay_eof_date from bs_anay_info where anay_info_type=4";
		// The row with anay_info_type 4 works as a single run flag for this analysis. Stat 1 means
		// the analysis is running, and stat 2 is what both methods set when they finish or release
		// it.
		DataRow anayInfoRow = masterDaoHelper.selectOne(queryAnayInfo);
		// On the first run there is no flag row yet. A new row is inserted directly in the running
		// state and then kept as anayInfoRow, so the later release and save steps can match it.
		if (anayInfoRow == null) {
			DataRow bsAnayInfoRow = new DataRowImpl();
			bsAnayInfoRow.setInt("anay_info_type", 4);
			bsAnayInfoRow.setInt("anay_info_stat", 1);
			bsAnayInfoRow.setString("anay_by", userCode);
			bsAnayInfoRow.setDate("anay_bof_date", currentTime);
			bsAnayInfoRow.setDate("anay_eof_date", null);
			masterDaoHelper.insertTable("bs_anay_info", bsAnayInfoRow);
			anayInfoRow = bsAnayInfoRow;
		} else {
			// If another run is already in progress, the call stops before anything else is
			// written. The message is formatted with the calling user's code.
			int anayInfoStat = anayInfoRow.getInt("anay_info_stat");
			if (anayInfoStat == 1) {// 分析中
				message = messageHelper.getAsFormat("wms.msg.0677", new Object[] { userCode });
				throw new BusinessException(message);
			}
			// BsUtils is given the loaded row and the four columns used to find the stored record;
			// saveMtrlRequireAlloc builds the same match by hand with old_ keys. The new values
			// then mark the flag row as running for this user, starting now, with no end date.
			DataRow runAnayInfo = new DataRowImpl();
			BsUtils.setOldColumnCodeAndValueFromRow(runAnayInfo, anayInfoRow, "anay_info_type", "anay_by", "anay_info_stat", "anay_eof_date");
			runAnayInfo.setObject("anay_by", userCode);
			runAnayInfo.setObject("anay_info_stat", 1);
			runAnayInfo.setObject("anay_bof_date", currentTime);
			runAnayInfo.setDate("anay_eof_date", null);
			masterDaoHelper.updateTable("bs_anay_info", runAnayInfo);
			// The in-memory copy is brought up to the values just stored. The release at the
			// missing-main check and the final update in saveMtrlRequireAlloc both build their
			// match from this row, so without this step they would match on values that are no
			// longer in the table.
			anayInfoRow.setString("anay_by", userCode);
			anayInfoRow.setInt("anay_info_stat", 1);
			anayInfoRow.setDate("anay_bof_date", currentTime);
			anayInfoRow.setDate("anay_eof_date", null);
		}

		// 查询未维护MN主要物料
		StringBuilder query = new StringBuilder();
		// The checked budgets are the open ones (wplan_stat 0): locked budgets created after the
		// cutoff, plus the selected budgets that are unlocked or have no analysis row. The main
		// query then finds budgets that have an is_main 'n' row whose main_code has no is_main 'y'
		// row in the same budget and organisation.
		query.append("with tmp_check_wplan as ( \n");
		query.append("select a.wplan_code \n");
		query.append("  from bs_wplan a left join bs_wplan_analy b on a.wplan_code=b.wplan_code and a.org_code=b.org_code \n");
		query.append("  where a.wplan_stat = 0 \n");
		query.append("  and a.org_code =:org_code \n");
		query.append("  and b.is_lockstock = 'y' \n");
		query.append("  and a.created_date>:before_date \n");
		query.append("  union \n");
		query.append("  select a.wplan_code \n");
		query.append("  from  bs_wplan a left join bs_wplan_analy b on a.wplan_code=b.wplan_code and a.org_code=b.org_code \n");
		query.append("  where a.wplan_stat = 0 \n");
		query.append("  and a.org_code =:org_code \n");
		query.append("  and (b.is_lockstock is null or b.is_lockstock= 'n') \n");
		query.append("  and a.wplan_code in (:wplan_code_list) \n");
		query.append(")\n");
		query.append("select distinct a.wplan_code from bs_wplan_mn_mtrl a \n");
		query.append("where a.is_main='n' \n");
		query.append("and not exists (select 1 from bs_wplan_mn_mtrl x where x.is_main='y' and a.main_code=x.main_code \n");
		query.append("and a.org_code=x.org_code and a.wplan_code=x.wplan_code) \n");
		query.append("and a.org_code=:org_code \n");
		query.append("and exists (select 1 from tmp_check_wplan x where x.wplan_code = a.wplan_code) \n");
		DataTable mnDataTable = masterDaoHelper.select(query.toString(), queryParams);
		// At most five offending budget codes are joined into the message. For example, seven bad
		// budgets still show only the first five, such as "W1,W2,W3,W4,W5".
		if (!mnDataTable.isEmpty()) {
			String mnCodes = mnDataTable.stream().limit(5L).map(dataRow -> dataRow.getString("wplan_code"))
					.collect(Collectors.joining(","));
			message = messageHelper.getAsFormat("wms.msg.0653", new Object[] { messageHelper.getColumn("wplan_code"), mnCodes });
			// Before throwing, the flag row is set to stat 2 with an end time. This way a rejected
			// run does not leave the analysis marked as running and block the next attempt.
			DataRow releasedAnayInfo = new DataRowImpl();
			BsUtils.setOldColumnCodeAndValueFromRow(releasedAnayInfo, anayInfoRow, "anay_info_type", "anay_by", "anay_info_stat", "anay_eof_date");
			releasedAnayInfo.setObject("anay_info_stat", 2);
			releasedAnayInfo.setObject("anay_eof_date", currentTime);
			masterDaoHelper.updateTable("bs_anay_info", releasedAnayInfo);
			throw new BusinessException(message);
		}

		// 查询各个仓库的物料库存
		query = new StringBuilder();
		// Per-store usable stock, summed by store and material. It counts only LPNs with a
		// positive quantity, quality stat 2, location stat 1, not used up, not rc, not expired and
		// not in a virtual store. Materials listed in wms_remove_mtrl, or with mtrl_spcl 2, 3 or
		// 5, are left out. sb_m_qty and se_m_qty start out equal.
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
		query.append("    and (a.lpn_lock_type not in (3,4) \n");
		query.append("      or (a.lpn_lock_type=2 and exists (select 1 from wms_allot wa where wa.to_org_code=:org_code\n");
		query.append("    and wa.to_store_code in (:store_code_list) and a.ref_lock_code=wa.allot_code))) \n");
		query.append("    and a.is_rc <> 'y' \n");
		query.append("    and ((a.exp_date is null) or a.exp_date>=:current_date) \n");
		query.append("    and b.is_virtual='n' \n");
		query.append("    and a.store_code  in (:store_code_list) \n");
		// 仓库物料库存排除不参与分析的物料
		query.append("    and not exists(select mtrl_code from tmp_analy_remove_mtrl m where a.mtrl_code = m.mtrl_code)\n");
		query.append("    group by a.store_code,a.mtrl_code\n");
		DataTable dsMtrlStockDt = masterDaoHelper.select(query.toString(), queryParams);

		// 查询在线物料
		query = new StringBuilder();
		// Online material by order. tmp_mn_mo gathers production orders (mtype 0) and type-1
		// audited non-production requests (mtype 1). tmp_mn_mtrl adds two kinds of rows: remaining
		// quantity on LPNs in mp_stat 4 or 6 (ol_stat 2 for 4, 3 for 6), and the prepared surplus
		// of active orders (ol_stat 1).
		query.append("with tmp_mn_mo as (\n");
		query.append("  select a.mo_code,a.mo_stat,a.org_code,0 as mtype,a.phase_code,b.pl_code from bs_mo a\n");
		query.append("  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
		query.append("  where a.org_code=:org_code and a.mo_stat<>4 and a.is_over='n'\n");
		query.append("  and a.created_date>:before_date\n");
		query.append("  union \n");
		query.append("  select pmn_code,pmn_audit_stat,org_code,1 as mtype,phase_code,N'' as pl_code from wms_mn \n");
		query.append("  where org_code=:org_code and pmn_type=1 and pmn_audit_stat=2\n");
		query.append("  and created_date>:before_date\n");
		query.append("),\n");
		query.append("tmp_mn_mtrl as (\n");
		query.append("  select a.mn_code as mo_code,a.mtrl_code,(case when a.lpn_mp_stat = 4 then 2 else 3 end) as ol_stat,\n");
		query.append("  sum(a.remain_qty) as ob_m_qty,sum(a.remain_qty) as oe_m_qty\n");
		query.append("  from bs_mn_lpn a join bs_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code \n");
		query.append("  left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("  where a.lpn_mp_stat in (4,6) \n");
		query.append("  and a.remain_qty > 0\n");
		query.append("  and b.org_code=:org_code\n");
		query.append("  and c.store_code in (:store_code_list)\n");
		query.append("  and b.is_over='n'\n");
		query.append("  and a.created_date>:before_date\n");
		query.append("  group by a.mn_code,a.mtrl_code,a.lpn_mp_stat\n");
		query.append("  union all\n");
		query.append("  select m.mn_code,m.mtrl_code,1 as ol_stat,\n");
		// The surplus is the prepared quantity (lpn_init_qty - bk_qty on LPNs not in mp_stat 4 or
		// 6) minus the demand, clamped at zero. For example, 120 prepared against 100 demanded
		// gives 20 online, while 80 prepared gives 0.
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
		query.append("    ) n on m.mn_code = n.mn_code and m.mtrl_code = n.mtrl_code)\n");
		// analy_ref_type falls back to 0 when the code is not in tmp_mn_mo. mo_stat becomes 4 for
		// codes that are in neither set. pl_code and phase_code come from the mo_stat 4 lookup c
		// when tmp_mn_mo has no status for the code.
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

		// 查询预入库物料
		query = new StringBuilder();
		// Pre-receipt material comes from two sources, with each row keyed by its source document.
		// One source is unconfirmed store confirmations (is_scfm 'n', quality 1 or 2), keyed by
		// scfm_code. The other is open receipt orders (ro_stat 1, LPN stat 0 or 1), keyed by
		// ro_code.
		query.append("select a.scfm_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_store_cfm_hd a \n");
		query.append("inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.is_scfm='n' and a.created_date>:before_date\n");
		query.append("and b.store_code in (:store_code_list) and b.qlty_stat in (1,2)  \n");
		query.append("group by a.scfm_code,c.mtrl_code\n");
		query.append("union all\n");
		query.append("select a.ro_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_ro_hd a \n");
		query.append("inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.ro_stat=1 and a.created_date>:before_date \n");
		query.append("and b.ro_lpn_stat  in (0,1) \n");
		query.append("and c.store_code in (:store_code_list) \n");
		// A receipt LPN that already has a confirmation detail row created after the cutoff is
		// skipped here. That LPN is already counted through the confirmation branch above, so it
		// is not counted twice.
		query.append("and not exists(select 1 from wms_store_cfm_dt n where b.org_code=n.org_code and b.lpn=n.lpn and n.created_date>:before_date)\n");
		query.append("group by a.ro_code,c.mtrl_code\n");
		DataTable dsMtrlPreinDt = masterDaoHelper.select(query.toString(), queryParams);

		// 查询物料需求分配关联单据信息
		query = new StringBuilder();
		// Open production orders in the chosen stores: not status 4, not over, not cancelled. Each
		// order is ranked by seq_date into analy_seq, and every order starts with mtrlfull_stat 3.
		query.append("select mo_code,wplan_code,org_code,bom_side,mo_stat,pl_code,\n");
		query.append("phase_code,pbdate,pedate,tb_date,p_qty,mtrlfull_stat,seq_date,\n");
		query.append("row_number() over(order by seq_date) as analy_seq \n");
		query.append("from (\n");
		query.append("  select distinct a.mo_code,a.wplan_code,a.org_code,\n");
		query.append("  case when c.bom_side is null then 0 else c.bom_side end  as bom_side,\n");

		query.append(" a.mo_stat,d.pl_code,a.phase_code,d.pbdate,d.pedate,e.tb_date,p_qty,3 as mtrlfull_stat,\n");
		// Orders in mo_stat 1 or 5 are ordered by their scheduled start pbdate. Other statuses are
		// ordered by the tb_date of their latest progress row.
		query.append("  case when mo_stat in (1,5) then d.pbdate else e.tb_date end as seq_date\n");

		query.append("  from bs_mo a\n");
		query.append("    left join bs_mo_sched d on a.org_code=d.org_code and d.mo_code=a.mo_code\n");
		query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.mo_code=b.mn_code\n");
		query.append("    left join bs_mo_smt c on a.org_code=c.org_code and c.mo_code=a.mo_code\n");
		query.append("    left join (select x.org_code,x.mo_code,x.tb_date,x.tf_code from bs_mo_prog x \n");
		query.append("       where 1=1\n");
		query.append("    and exists \n");
		query.append("    (select 1 from \n");
		// For each order, y tags every progress row that has no tf_code with the highest seq among
		// those rows. x keeps only the row at that seq, so each order joins to at most its latest
		// progress entry.
		query.append("          (select org_code,mo_code,max(seq) over (partition by org_code,mo_code) seq \n");
		query.append("           from bs_mo_prog where org_code=:org_code and tf_code is null and created_date >=:before_date) y\n");
		query.append("           where x.org_code=y.org_code and x.mo_code=y.mo_code and x.seq=y.seq)\n");
		query.append("     ) e on a.org_code=e.org_code and e.mo_code=a.mo_code\n");
		query.append("where a.org_code = :org_code\n");
		query.append("and a.mo_stat <> 4 \n");
		query.append("    and a.is_over='n' \n");
		query.append("    and a.is_cancel='n' \n");
		query.append("    and e.tf_code is null\n");
		query.append("    and b.store_code in (:store_code_list)\n");
		query.append("    and a.created_date >=:before_date\n");
		query.append(") m\n");
		DataTable dsMoRel = masterDaoHelper.select(query.toString(), queryParams);

		// 查询物料需求分配非生产备料
		query = new StringBuilder();
		// Type-1 non-production requests with audit stat 2 in the chosen stores, numbered by
		// audit_date into analy_seq. Their bom_side is fixed at 0 and mtrlfull_stat at 3.
		query.append("select pmn_code,bom_side,pmn_audit_stat,pmn_mp_stat,audit_date,pmn_mp_bdate,\n");
		query.append(" pmn_plan_qty,mtrlfull_stat,seq_date,\n");
		query.append(" row_number() over(order by seq_date) as analy_seq \n");
		query.append("from\n");
		query.append("(\n");
		query.append(" select distinct pmn_code,0 as bom_side,pmn_audit_stat,pmn_mp_stat,\n");
		query.append(" audit_date,pmn_mp_bdate,pmn_plan_qty,3 as mtrlfull_stat,audit_date as seq_date\n");
		query.append(" from wms_mn a\n");
		query.append(" left join bs_mn_store b on a.org_code=b.org_code and a.pmn_code=b.mn_code\n");
		query.append(" where a.org_code = :org_code\n");
		query.append(" and a.pmn_type=1 \n");
		query.append(" and a.pmn_audit_stat=2 \n");
		query.append(" and b.store_code in (:store_code_list)\n");
		query.append(" and a.created_date >=:before_date\n");
		query.append(") m   \n");
		DataTable dsPmnRel = masterDaoHelper.select(query.toString(), queryParams);

		// 查询分析关联的需求预算（已锁定）
		query = new StringBuilder();
		// Locked open demand budgets (is_lockstock 'y') of the organisation, numbered by pbdate
		// into analy_seq. Their demand is treated as already committed, not reallocated.
		query.append("select wplan_code,phase_code,prod_code,pbdate,pedate,p_qty,is_lockstock,lockstock_date,lockstock_user,\n");
		query.append(" org_code, row_number() over(order by seq) as analy_seq\n");
		query.append("from(\n");
		query.append("  select a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
		query.append("  b.is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by pbdate) as seq\n");
		query.append("  from bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
		query.append("  where a.wplan_stat = 0 and a.org_code = :org_code\n");
		query.append("  and b.is_lockstock = 'y'\n");
		query.append("  and a.created_date >=:before_date \n");
		query.append(") m\n");
		DataTable dsWplanRel = masterDaoHelper.select(query.toString(), queryParams);

		// 查询选择分配的需求预算（未锁定）
		query = new StringBuilder();
		// The selected budgets that will take part in this run. They must be open, unlocked or
		// without an analysis row, and in :wplan_code_list. is_lockstock is reported as 'n' and
		// alloc_seq follows pbdate.
		query.append("select wplan_code,phase_code,prod_code,pbdate,pedate,p_qty,is_lockstock,lockstock_date,lockstock_user,org_code,row_number() over(order by seq) as alloc_seq\n");
		query.append("from(\n");
		query.append("  select a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
		query.append("  'n' as is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by pbdate) as seq\n");
		query.append("  from  bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
		query.append("  where a.wplan_stat = 0 and a.org_code = :org_code \n");
		query.append("  and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
		query.append("  and a.wplan_code in (:wplan_code_list)\n");
		// A budget that already has any uncancelled production order is left out, so only budgets
		// not yet turned into orders are reallocated.
		query.append("  and not exists(select 1 from bs_mo x where a.org_code=x.org_code and a.wplan_code = x.wplan_code and x.is_cancel = 'n')\n");
		query.append("  and a.created_date >=:before_date\n");
		query.append(") m\n");
		DataTable dsWplan = masterDaoHelper.select(query.toString(), queryParams);

		// 查询已齐套物料
		query = new StringBuilder();
		// Committed demand that the allocation must respect. tmp_analy_store_mo gathers orders and
		// non-production requests of the chosen stores. tmp_alloc_mo_rel keeps the ones that are
		// not status 4 and not cancelled, and ranks them by seq_date. tmp_alloc_wplan_rel holds
		// the locked budgets.
		query.append("with tmp_analy_store_mo as(\n");
		query.append("    select distinct a.mo_code,a.wplan_code,a.prod_code,a.mo_stat,a.cust_code,a.p_qty,d.pbdate,d.pedate,\n");
		query.append("    case when c.bom_side is null then 0 else c.bom_side end as bom_side\n");
		query.append("    ,a.phase_code,a.is_cancel,a.org_code,e.tb_date,0 as mtype \n");
		query.append("    from bs_mo a \n");
		query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.mo_code=b.mn_code\n");
		query.append("    left join bs_mo_smt c on a.org_code=c.org_code and a.mo_code=c.mo_code\n");
		query.append("    left join bs_mo_sched d on a.org_code=d.org_code and a.mo_code=d.mo_code\n");
		query.append("    left join (select x.org_code,x.mo_code,x.tb_date,x.tf_code from bs_mo_prog x where 1=1\n");
		query.append("   and exists (select 1 from \n");
		query.append("        (select org_code,mo_code,max(seq) over (partition by org_code,mo_code) seq \n");
		query.append("        from bs_mo_prog where org_code=:org_code and tf_code is null and created_date >=:before_date) y\n");
		query.append("     where x.org_code=y.org_code and x.mo_code=y.mo_code and x.seq=y.seq)) e on a.org_code=e.org_code and e.mo_code=a.mo_code\n");
		query.append("    where a.org_code = :org_code \n");
		query.append("    and a.is_over = 'n'\n");
		query.append("    and e.tf_code is null\n");
		query.append("    and b.store_code in (:store_code_list)\n");
		query.append(" and a.created_date >=:before_date\n");

		query.append("    union\n");
		query.append("    select distinct a.pmn_code,a.pmn_code,a.prod_code,a.pmn_audit_stat,a.cust_code,a.pmn_plan_qty,pmn_mp_bdate,pmn_mp_edate,\n");
		query.append("    0 as bom_side,N'-' as phase_code,N'n' as is_cancel,a.org_code,audit_date,1 as mtype \n");
		query.append("    from wms_mn a \n");
		query.append("    left join bs_mn_store b on a.org_code=b.org_code and a.pmn_code=b.mn_code\n");
		query.append("    where a.org_code = :org_code \n");
		query.append("    and a.pmn_type = 1\n");
		query.append("    and a.pmn_audit_stat=2\n");
		query.append("    and b.store_code in (:store_code_list)\n");
		query.append(" and a.created_date >=:before_date\n");
		query.append("    ), \n");

		query.append("tmp_alloc_wplan_rel as (\n");
		query.append("select org_code,wplan_code,phase_code,is_lockstock,pbdate,p_qty,lockstock_date,lockstock_user\n");
		query.append("      from(\n");
		query.append("      select a.org_code,a.wplan_code,a.phase_code,a.pbdate,a.p_qty,b.is_lockstock,b.lockstock_date,\n");
		query.append("      b.lockstock_user,row_number() over(order by lockstock_date)-10000 as seq\n");
		query.append("      from bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
		query.append("      where a.wplan_stat = 0 and a.org_code = :org_code \n");
		query.append("      and b.is_lockstock = 'y'\n");
		query.append("      and a.created_date >=:before_date\n");
		query.append("      ) m\n");
		query.append("    ),\n");
		query.append("tmp_alloc_mo_rel as(\n");
		query.append("    select mo_code,wplan_code,prod_code,mo_stat,cust_code,p_qty,pbdate,pedate,\n");
		query.append("    bom_side,phase_code,is_cancel,org_code,tb_date,mtype,\n");
		query.append("    row_number() over(order by seq_date) as analy_seq from(\n");
		query.append("    select a.mo_code,a.wplan_code,a.prod_code,a.mo_stat,a.cust_code,a.p_qty,a.pbdate,a.pedate,\n");
		query.append("    a.bom_side,a.phase_code,a.is_cancel,a.org_code,a.tb_date,mtype,\n");
		query.append("    case when mo_stat in (1,5) then pbdate else tb_date end as seq_date\n");
		query.append("    from tmp_analy_store_mo a \n");
		query.append("    where a.org_code = :org_code \n");
		query.append("    and a.mo_stat<>4\n");
		query.append("    and a.is_cancel='n') m\n");
		query.append("    ), \n");
		// Budget and BOM-side pairs whose orders already have a positive prepared quantity of
		// mtrl_spcl 4 material in a phase with phase_type 2.
		query.append("temp_erpmo as(\n");
		query.append("      select b.wplan_code,b.bom_side\n");
		query.append("      from bs_mn_lpn a\n");
		query.append("        inner join tmp_analy_store_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n");
		query.append("      inner join bs_phase c on a.org_code=c.org_code and b.phase_code=c.phase_code\n");
		query.append("      where a.mtrl_spcl=4\n");
		query.append("        and c.phase_type=2\n");
		query.append("        and exists(select 1 from tmp_alloc_mo_rel x where b.org_code=x.org_code and b.wplan_code=x.wplan_code and x.mo_stat <>4)\n");
		query.append("      group by b.wplan_code,b.bom_side\n");
		query.append("      having sum(a.lpn_init_qty-a.bk_qty)>0\n");
		query.append("    ),\n");
		// Orders with a nonzero bom_side, not status 4, in phase_type 2, whose budget and side
		// pair is not in temp_erpmo. side_cn counts the distinct BOM sides of the budget in
		// tmp_alloc_mo_rel. rw numbers the budget's orders by analy_seq.
		query.append("temp_mo as(\n");
		query.append("      select a.wplan_code,a.mo_code,a.analy_seq,a.bom_side,\n");
		query.append("        (select y.side_cn from (select x.wplan_code,count(distinct x.bom_side) side_cn from tmp_alloc_mo_rel x\n");
		query.append("      group by x.wplan_code) y where y.wplan_code=a.wplan_code) as side_cn,\n");
		query.append("        row_number() over(partition by a.wplan_code order by a.wplan_code,a.analy_seq) rw\n");
		query.append("      from tmp_alloc_mo_rel a\n");
		query.append("      inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n");
		query.append("        left join temp_erpmo b on a.wplan_code=b.wplan_code and a.bom_side=b.bom_side\n");
		query.append("      where 1= 1\n");
		query.append("        and b.wplan_code is null\n");
		query.append("        and a.bom_side<>0\n");
		query.append("        and a.mo_stat<>4\n");
		query.append("        and c.phase_type=2\n");
		query.append("      order by a.wplan_code,a.analy_seq\n");
		query.append("    )\n");
		query.append("    select  m.mn_code as analy_ref_code,\n");
		query.append("            case m.mn_src_type when 1 then 1 when 2 then 0 else 0 end as analy_ref_type,\n");
		query.append("            m.mtrl_code,\n");
		query.append("            m.is_main,\n");
		query.append("            m.main_code,\n");
		query.append("            m.tn_qty,\n");
		query.append("          case when m.tn_qty_s is null then 0 else m.tn_qty_s end as tn_qty_s,\n");
		query.append("          case when n.cmp_mpqty is null then 0 else n.cmp_mpqty end  as cmp_mpqty,\n");
		// Demand still open after what was already prepared, clamped at zero. For example, tn_qty
		// 100 with cmp_mpqty 30 gives analy_tn_qty 70, while cmp_mpqty 120 gives 0.
		query.append("    (case when m.tn_qty-(case when n.cmp_mpqty is null then 0 else n.cmp_mpqty end) < 0 \n");
		query.append("     then 0 \n");
		query.append("     else m.tn_qty-(case when n.cmp_mpqty is null then 0 else n.cmp_mpqty end) end) as analy_tn_qty\n");

		query.append("from bs_mn_mtrl m\n");
		query.append("    left join\n");
		query.append("    (\n");
		query.append("      select a.org_code,a.mn_code as mo_code,a.mtrl_code,a.is_main,a.main_code,\n");
		// The prepared quantity per order and material is init minus returned, minus what still
		// remains on LPNs in mp_stat 4 or 6. Only positive sums are kept, so a material with
		// nothing prepared falls back to cmp_mpqty 0 through the outer case.
		query.append("      sum(a.lpn_init_qty - a.bk_qty - (case when  a.lpn_mp_stat in (4,6) then a.remain_qty else 0 end)) as cmp_mpqty\n");
		query.append("      from bs_mn_lpn a join tmp_analy_store_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("      where 1=1\n");
		query.append("      and exists(select mo_code from tmp_alloc_mo_rel n where n.org_code=b.org_code and n.mo_code = b.mo_code)\n");
		query.append("      group by a.org_code,a.mn_code,a.mtrl_code,a.is_main,a.main_code\n");
		query.append("      having sum(a.lpn_init_qty - a.bk_qty - (case when  a.lpn_mp_stat in (4,6) then a.remain_qty else 0 end)) > 0\n");
		query.append("    ) n\n");
		query.append("    on m.org_code=n.org_code and m.mn_code = n.mo_code and m.mtrl_code = n.mtrl_code and m.is_main = n.is_main and m.main_code = n.main_code\n");
		query.append("    left join bs_mtrl o on m.org_code=o.org_code and m.mtrl_code = o.mtrl_code\n");
		query.append("    where 1=1\n");
		query.append("    and exists(select t.mo_code from tmp_alloc_mo_rel t where m.org_code =t.org_code and m.mn_code = t.mo_code)\n");
		// Material rows with mtrl_spcl 4 or 5 are left out for orders in temp_mo when their budget
		// has two BOM sides and the second-ranked temp_mo order of that budget has the same
		// bom_side.
		query.append("    and not exists\n");
		query.append("    ( \n");
		query.append("      select u.mo_code from\n");
		query.append("      (select *\n");
		query.append("        from temp_mo a\n");
		query.append("        where exists(\n");
		query.append("          select 1\n");
		query.append("          from  temp_mo x\n");
		query.append("           where x.side_cn=2\n");
		query.append("           and x.rw=2\n");
		query.append("           and a.bom_side=x.bom_side\n");
		query.append("           and a.wplan_code=x.wplan_code\n");
		query.append("          )\n");
		query.append("      ) u\n");
		query.append("      where m.mn_code = u.mo_code and o.mtrl_spcl in (4,5)\n");
		query.append("    )\n");

		query.append("    union \n");
		// For each locked budget, its bom_side 0 plan demand is reduced by the demand already
		// carried by its open orders, with type 2. For example, a plan of 100 with 60 already on
		// orders leaves 40 committed. UNION also merges identical rows from the two branches.
		query.append("    select a.analy_mo,a.analy_mo_type,a.mtrl_code,a.is_main,a.main_code,\n");
		query.append("    a.tn_qty-(case when b.tn_qty is null then 0 else b.tn_qty end),\n");
		query.append("    a.tn_qty_s-(case when b.tn_qty_s is null then 0 else b.tn_qty_s end),\n");
		query.append("    a.cmp_mpqty,\n");
		query.append("    a.analy_tn_qty-(case when b.tn_qty is null then 0 else b.tn_qty end)\n");

		query.append("    from\n");
		query.append("    (\n");
		query.append("      select wplan_code as analy_mo,2 as analy_mo_type,mtrl_code,is_main,main_code,tn_qty,\n");
		query.append("      (case when tn_qty_s is null then 0 else tn_qty_s end) as tn_qty_s,\n");
		query.append("      0 as cmp_mpqty,\n");
		query.append("      (case when (case when tn_qty is null then 0 else tn_qty end) < 0 then 0 else (case when tn_qty is null then 0 else tn_qty end) end) as analy_tn_qty\n");
		query.append("      from bs_wplan_mn_mtrl k\n");
		query.append("      where k.bom_side =0 \n");
		query.append("      and exists (select 1 from tmp_alloc_wplan_rel x where k.org_code=x.org_code and k.wplan_code =x.wplan_code and x.is_lockstock = 'y')\n");
		query.append("    ) a \n");
		query.append("    left join\n");
		query.append("    (\n");
		query.append("      select n.wplan_code as analy_mo,m.mtrl_code,m.is_main,m.main_code,sum(m.tn_qty) as tn_qty,sum(m.tn_qty_s) as tn_qty_s\n");
		query.append("      from bs_mn_mtrl m\n");
		query.append("      join tmp_alloc_mo_rel n on m.org_code=n.org_code and m.mn_code = n.mo_code\n");
		query.append("      where exists(select p.wplan_code from tmp_alloc_wplan_rel p where p.wplan_code = n.wplan_code)\n");
		query.append("      group by n.wplan_code,m.mtrl_code,m.is_main,m.main_code\n");
		query.append("    ) b on a.analy_mo = b.analy_mo and a.mtrl_code = b.mtrl_code and a.is_main = b.is_main and a.main_code = b.main_code\n");
		DataTable dsCmpMn = masterDaoHelper.select(query.toString(), queryParams);

		// 查询物料在所选仓库中的库存合计
		query = new StringBuilder();
		// Usable stock per material across all chosen stores, with the same LPN filters as the
		// per-store query. Unlike that query, it does not leave out wms_remove_mtrl or mtrl_spcl
		// 2, 3, 5 materials.
		query.append("select a.mtrl_code,sum(lpn_qty) as sb_m_qty,sum(lpn_qty) as se_m_qty\n");
		query.append("from bs_lpn_stock a join bs_store b on a.org_code=b.org_code and a.store_code = b.store_code\n");
		query.append("where a.lpn_qty > 0\n");
		query.append("and a.org_code = :org_code\n");
		query.append("and a.qlty_stat = 2 \n");
		query.append("and a.loc_stat = 1  \n");
		query.append("and a.is_useup <> 'y' \n");
		query.append("and (a.lpn_lock_type not in (3,4) \n");
		query.append("  or (a.lpn_lock_type=2 and exists (select 1 from wms_allot wa where wa.to_org_code=:org_code\n");
		query.append("and wa.to_store_code in (:store_code_list) and a.ref_lock_code=wa.allot_code))) \n");
		query.append("and a.is_rc <> 'y' \n");
		query.append("and ((a.exp_date is null) or a.exp_date>=:current_date) \n");
		query.append("and b.is_virtual='n' \n");
		query.append("and a.store_code  in (:store_code_list) \n");
		query.append("group by a.mtrl_code\n");
		DataTable dsAllocMtrlStock = masterDaoHelper.select(query.toString(), queryParams);

		// 查询在线物料合计
		query = new StringBuilder();
		// Online quantity per material, using the same two formulas as the per-order online query,
		// summed over orders. ob_m_qty and oe_m_qty start out equal.
		query.append("with tmp_mn_mo as (\n");
		query.append("  select mo_code,mo_stat,org_code,1 as mtype from bs_mo \n");
		query.append("  where org_code=:org_code and mo_stat<>4 and is_over='n'\n");
		query.append("  and created_date>:before_date\n");
		query.append("  union \n");
		query.append("  select pmn_code,pmn_audit_stat,org_code,2 as mtype from wms_mn \n");
		query.append("  where org_code=:org_code and pmn_type=1 and pmn_audit_stat=2\n");
		query.append("  and created_date>:before_date\n");
		query.append(")\n");
		query.append("select mtrl_code,sum(ol_m_qty) as ob_m_qty,sum(ol_m_qty) as oe_m_qty from (\n");
		query.append(" select a.mn_code as mo_code,a.mtrl_code,(case when a.lpn_mp_stat = 4 then 2 else 3 end) as ol_stat,\n");
		query.append("   sum(a.remain_qty) as ol_m_qty\n");
		query.append("   from bs_mn_lpn a join bs_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("   left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("   where a.lpn_mp_stat in (4,6) \n");
		query.append("   and a.remain_qty > 0\n");
		query.append("   and b.org_code=:org_code\n");
		query.append("   and c.store_code in (:store_code_list)\n");
		query.append("   and b.is_over='n'\n");
		query.append("   and a.created_date>:before_date\n");
		query.append("   group by a.mn_code,a.mtrl_code,a.lpn_mp_stat\n");
		query.append("   union all\n");
		query.append("   select m.mn_code,m.mtrl_code,1 as ol_stat,\n");
		query.append("   (case when n.mp_qty-m.tn_qty > 0 then n.mp_qty-m.tn_qty else 0 end) as ol_m_qty\n");
		query.append("   from\n");
		query.append("     (\n");
		query.append("     select a.mn_code,a.mtrl_code,sum(a.tn_qty) as tn_qty \n");
		query.append("     from bs_mn_mtrl a \n");
		query.append("     join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("     left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("     where b.mo_stat in (1,2,3,5) \n");
		query.append("     and b.org_code=:org_code\n");
		query.append("     and c.store_code in (:store_code_list)\n");
		query.append("     and a.created_date>:before_date\n");
		query.append("     group by a.mn_code,a.mtrl_code\n");
		query.append("     ) m\n");
		query.append("   join\n");
		query.append("     (\n");
		query.append("     select a.mn_code,a.mtrl_code,sum(a.lpn_init_qty-a.bk_qty) as mp_qty from bs_mn_lpn a \n");
		query.append("     join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("     left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("     where b.mo_stat in (1,2,3,5) \n");
		query.append("     and b.org_code=:org_code\n");
		query.append("     and a.lpn_mp_stat not in (4,6) \n");
		query.append("     and c.store_code in (:store_code_list)\n");
		query.append("     and a.created_date>:before_date\n");
		query.append("     group by  a.mn_code,a.mtrl_code\n");
		query.append("     ) n on m.mn_code = n.mn_code and m.mtrl_code = n.mtrl_code\n");
		query.append(") aa\n");
		query.append("group by mtrl_code\n");
		DataTable dsAllocMtrlOnline = masterDaoHelper.select(query.toString(), queryParams);

		// 查询预入库物料合计
		query = new StringBuilder();
		// Pre-receipt quantity per material, combining the confirmation branch and the
		// unconfirmed-receipt branch into one sum.
		query.append("with tmp_summtrl as (\n");
		query.append("select c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_store_cfm_hd a \n");
		query.append("inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.is_scfm='n' and a.created_date>:before_date\n");
		query.append("and b.store_code in (:store_code_list) and b.qlty_stat in (1,2)  \n");
		query.append("group by c.mtrl_code\n");
		query.append("union all\n");
		query.append("select c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_ro_hd a \n");
		query.append("inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.ro_stat=1 and a.created_date>:before_date \n");
		query.append("and b.ro_lpn_stat  in (0,1) \n");
		query.append("and c.store_code in (:store_code_list) \n");
		query.append("and not exists(select 1 from wms_store_cfm_dt n where b.org_code=n.org_code and b.lpn=n.lpn and n.created_date>:before_date)\n");
		query.append("group by c.mtrl_code )\n");
		query.append("select mtrl_code,sum(pb_m_qty) pb_m_qty,sum(pe_m_qty) pe_m_qty from tmp_summtrl group by mtrl_code \n");
		DataTable dsAllocMtrlPrein = masterDaoHelper.select(query.toString(), queryParams);

		// 预分析物料齐套
		query = new StringBuilder();
		// The working allocation log: one row per bom_side 0 plan material of each selected
		// budget. It keeps the starting tn_qty and tn_qty_s as *_old columns, and flg 0 marks rows
		// the loop below has not yet processed. is_tn is the budget phase's bsp0001 value, or null
		// if that parameter is absent.
		query.append("with tmp_alloc_wplan as \n");
		query.append("  (\n");
		query.append("  select is_tn,wplan_code,phase_code,prod_code,pbdate,pedate,p_qty,is_lockstock,lockstock_date,lockstock_user,org_code,\n");
		query.append(" row_number() over(order by seq) as alloc_seq\n");
		query.append(" from( \n");
		query.append("   select \n");
		query.append("   (select x.phase_prm_value \n");
		query.append("   from bs_phase_prm x \n");
		query.append("   where x.org_code=:org_code and x.phase_code=a.phase_code and x.phase_prm_code='bsp0001') is_tn, \n");
		query.append("   a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
		query.append("   'n' as is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by pbdate) as seq\n");
		query.append("   from  bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
		query.append("   where a.wplan_stat = 0 and a.org_code = :org_code \n");
		query.append("   and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
		query.append("   and a.wplan_code in (:wplan_code_list)\n");
		query.append("   and not exists(select 1 from bs_mo x where a.org_code=x.org_code and a.wplan_code = x.wplan_code and x.is_cancel = 'n') \n");
		query.append("   and a.created_date >=:before_date\n");
		query.append(" ) m\n");
		query.append(")\n");
		query.append("   select \n");
		query.append("      b.is_tn,a.wplan_code,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,\n");
		query.append("      a.tn_qty,\n");
		query.append("      a.tn_qty_s,\n");
		query.append("      a.tn_qty as tn_qty_old,\n");
		query.append("      a.tn_qty_s as tn_qty_s_old,\n");
		query.append("      0 as flg,\n");
		query.append("      0 as ab_m_qty,\n");
		query.append("      0 as src_type,\n");
		query.append("      0 as alloc_seq,\n");
		// loss_qty is the positive part of tn_qty - nn_qty. For example, tn 105 and nn 100 give 5,
		// and tn 100 and nn 100 give 0. It is later used to derive nn_qty from the allocated
		// tn_qty.
		query.append("      case when a.tn_qty-a.nn_qty>0 then a.tn_qty-a.nn_qty else 0 end as loss_qty\n");
		query.append("    from bs_wplan_mn_mtrl a \n");
		query.append("    inner join tmp_alloc_wplan b on a.org_code=b.org_code and a.wplan_code = b.wplan_code\n");
		query.append("    where a.bom_side = 0\n");
		DataTable dsAllocLog = masterDaoHelper.select(query.toString(), queryParams);

		// 查询各需求预算主要物料的需求数量
		query = new StringBuilder();
		// One row per selected budget and main_code, carrying the largest tn_qty_s found for that
		// group. This is the quantity that each main/substitute group must cover.
		query.append("with tmp_alloc_wplan as \n");
		query.append("  (\n");
		query.append("  select wplan_code,phase_code,prod_code,pbdate,pedate,p_qty,is_lockstock,lockstock_date,lockstock_user,org_code,\n");
		query.append(" row_number() over(order by seq) as alloc_seq\n");
		query.append(" from(\n");
		query.append("   select a.wplan_code,a.phase_code,a.prod_code,a.pbdate,pedate,a.p_qty,a.org_code,\n");
		query.append("   'n' as is_lockstock,b.lockstock_date,b.lockstock_user,row_number() over(order by pbdate) as seq\n");
		query.append("   from  bs_wplan a left join bs_wplan_analy b on a.org_code=b.org_code and a.wplan_code=b.wplan_code\n");
		query.append("   where a.wplan_stat = 0 and a.org_code = :org_code \n");
		query.append("   and (b.is_lockstock is null or b.is_lockstock= 'n')\n");
		query.append("   and a.wplan_code in (:wplan_code_list)\n");
		query.append("   and not exists(select 1 from bs_mo x where a.org_code=x.org_code and a.wplan_code = x.wplan_code and x.is_cancel = 'n') \n");
		query.append("   and a.created_date >=:before_date\n");
		query.append(" ) m\n");
		query.append("),\n");
		query.append(" tmp_alloc_log as (\n");
		query.append("   select wplan_code,mtrl_code,is_main,main_code,dosage,point_str,\n");
		query.append("      tn_qty,\n");
		query.append("      tn_qty_s,\n");
		query.append("      tn_qty as tn_qty_old,\n");
		query.append("      tn_qty_s as tn_qty_s_old,\n");
		query.append("      0 as flg,\n");
		query.append("      0 as ab_m_qty,\n");
		query.append("      0 as src_type,\n");
		query.append("      case when tn_qty-nn_qty>0 then tn_qty-nn_qty else 0 end as loss_qty \n");
		query.append("    from bs_wplan_mn_mtrl a\n");
		query.append("    where exists(select 1 from tmp_alloc_wplan b where a.org_code=b.org_code and a.wplan_code = b.wplan_code)\n");
		query.append("    and a.bom_side = 0 \n");
		query.append("    )\n");
		query.append("    select m.wplan_code,\n");
		query.append("             m.alloc_seq,\n");
		query.append("             n.main_code,\n");
		query.append("             max(n.tn_qty_s) as tn_qty_s\n");
		query.append("      from tmp_alloc_wplan m\n");
		query.append("      join ( \n");
		query.append("          select wplan_code,mtrl_code,main_code,max(tn_qty_s) tn_qty_s \n");
		query.append("          from tmp_alloc_log \n");
		query.append("          group by wplan_code,mtrl_code,main_code\n");
		query.append("        ) n on m.wplan_code = n.wplan_code\n");
		query.append("      group by m.wplan_code,m.alloc_seq,n.main_code\n");
		// The allocation loop walks these rows in this order. Budgets with an earlier pbdate
		// (lower alloc_seq) therefore take the remaining stock first, and ties within a budget
		// follow main_code.
		query.append("      order by m.alloc_seq,n.main_code\n");
		DataTable dsAllocMain = masterDaoHelper.select(query.toString(), queryParams);

		// 查询物料可用数量（库存、在线、预入库）
		query = new StringBuilder();
		// Available quantity per material is per-store stock plus online plus pre-receipt, summed
		// over the chosen stores. For example, stock 50, online 20 and pre-receipt 30 give 100.
		query.append("with tmp_mtrl_stock as (\n");
		query.append("  select a.store_code,a.mtrl_code,sum(lpn_qty) as sb_m_qty\n");
		query.append("  from bs_lpn_stock a join bs_store b on a.org_code=b.org_code and a.store_code = b.store_code\n");
		query.append("  where a.lpn_qty > 0\n");
		query.append("    and a.org_code = :org_code\n");
		query.append("    and a.qlty_stat = 2 \n");
		query.append("    and a.loc_stat = 1  \n");
		query.append("    and a.is_useup <> 'y'\n");
		query.append("    and (a.lpn_lock_type not in (3,4) \n");
		query.append("      or (a.lpn_lock_type=2 and exists (select 1 from wms_allot wa where wa.to_org_code=:org_code\n");
		query.append("    and wa.to_store_code in (:store_code_list) and a.ref_lock_code=wa.allot_code))) \n");
		query.append("    and a.is_rc <> 'y'\n");
		query.append("    and ((a.exp_date is null) or a.exp_date>=:current_date) \n");
		query.append("    and b.is_virtual='n' \n");
		query.append("    and a.store_code  in (:store_code_list) \n");
		query.append("    group by a.store_code,a.mtrl_code),\n");
		query.append("tmp_mn_mo as (\n");
		query.append("  select mo_code,mo_stat,org_code,1 as mtype from bs_mo \n");
		query.append("  where org_code=:org_code and mo_stat<>4 and is_over='n'\n");
		query.append("  and created_date>:before_date\n");
		query.append("  union \n");
		query.append("  select pmn_code,pmn_audit_stat,org_code,2 as mtype from wms_mn \n");
		query.append("  where org_code=:org_code and pmn_type=1 and pmn_audit_stat=2\n");
		query.append("  and created_date>:before_date\n");
		query.append("),\n");
		query.append("tmp_mtrl_online as (\n");
		query.append("  select a.mn_code as mo_code,a.mtrl_code,(case when a.lpn_mp_stat = 4 then 2 else 3 end) as ol_stat,\n");
		query.append("  sum(a.remain_qty) as ob_m_qty\n");
		query.append("  from bs_mn_lpn a join bs_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("  left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("  where a.lpn_mp_stat in (4,6) \n");
		query.append("  and a.remain_qty > 0\n");
		query.append("  and b.org_code=:org_code\n");
		query.append("  and c.store_code in (:store_code_list)\n");
		query.append("  and b.is_over='n'\n");
		query.append("  and a.created_date>:before_date\n");
		query.append("  group by a.mn_code,a.mtrl_code,a.lpn_mp_stat\n");
		query.append("  union all\n");
		query.append("  select m.mn_code,m.mtrl_code,1 as ol_stat,\n");
		query.append("  (case when n.mp_qty-m.tn_qty > 0 then n.mp_qty-m.tn_qty else 0 end) as ob_m_qty\n");
		query.append("  from\n");
		query.append("    (\n");
		query.append("    select a.mn_code,a.mtrl_code,sum(a.tn_qty) as tn_qty \n");
		query.append("    from bs_mn_mtrl a \n");
		query.append("    join tmp_mn_mo b on a.org_code=b.org_code and a.mn_code = b.mo_code\n");
		query.append("    left join bs_mn_store c on a.org_code=c.org_code and c.mn_code=a.mn_code\n");
		query.append("    where b.mo_stat in (1,2,3,5) \n");
		query.append("    and b.org_code=:org_code\n");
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
		query.append("    and b.org_code=:org_code\n");
		query.append("    and a.lpn_mp_stat not in (4,6) \n");
		query.append("    and c.store_code in (:store_code_list)\n");
		query.append("    and a.created_date>:before_date\n");
		query.append("    group by  a.mn_code,a.mtrl_code\n");
		query.append("    ) n on m.mn_code = n.mn_code and m.mtrl_code = n.mtrl_code),\n");
		query.append("tmp_mtrl_prein as (\n");
		query.append("select a.scfm_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_store_cfm_hd a \n");
		query.append("inner join wms_store_cfm_dt b on a.org_code=b.org_code and a.scfm_code=b.scfm_code\n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.is_scfm='n' and a.created_date>:before_date\n");
		query.append("and b.store_code in (:store_code_list) and b.qlty_stat in (1,2)  \n");
		query.append("group by a.scfm_code,c.mtrl_code\n");
		query.append("union all\n");
		query.append("select a.ro_code,c.mtrl_code,sum(b.lpn_qty) as pb_m_qty,sum(b.lpn_qty) as pe_m_qty\n");
		query.append("from wms_ro_hd a \n");
		query.append("inner join wms_ro_lpn_dt b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
		query.append("inner join wms_ro_mtrl_dt c on a.org_code=c.org_code and a.ro_code=c.ro_code and b.seq=c.seq  \n");
		query.append("where a.org_code=:org_code and a.ro_stat=1 and a.created_date>:before_date \n");
		query.append("and b.ro_lpn_stat  in (0,1) \n");
		query.append("and c.store_code in (:store_code_list) \n");
		query.append("and not exists(select 1 from wms_store_cfm_dt n where b.org_code=n.org_code and b.lpn=n.lpn and n.created_date>:before_date)\n");
		query.append("group by a.ro_code,c.mtrl_code)\n");
		// All three columns start with the same total. tt_ab_qty keeps the gross figure,
		// valid_ab_qty becomes the amount after committed demand, and rem_ae_qty is consumed as
		// budgets are served.
		query.append("    select mtrl_code,sum(sb_m_qty) as tt_ab_qty,sum(sb_m_qty) as valid_ab_qty,sum(sb_m_qty) as rem_ae_qty\n");
		query.append("    from\n");
		query.append("    (\n");
		query.append("      select mtrl_code,sb_m_qty from tmp_mtrl_stock\n");
		query.append("      union all\n");
		query.append("      select mtrl_code,ob_m_qty from tmp_mtrl_online\n");
		query.append("      union all\n");
		query.append("      select mtrl_code,pb_m_qty from tmp_mtrl_prein\n");
		query.append("    ) a\n");
		query.append("    group by mtrl_code\n");
		DataTable dsMtrlValid = masterDaoHelper.select(query.toString(), queryParams);

		// 物料齐套计算：补齐没有可用数量的物料
		List<String> dsDisMtrlCode = dsAllocLog.stream().map(dataRow -> dataRow.getString("mtrl_code"))
				.distinct().collect(Collectors.toList());
		// Every material named in the log gets an availability row, with zeros if it had none.
		// Without this, a non-main material with no stock would be missing from the candidate list
		// built in the loop, and its log row would only be cleared at the end instead of taking
		// part.
		for (String mtrlCode : dsDisMtrlCode) {
			boolean isInMtrlValid = dsMtrlValid.stream()
					.anyMatch(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")));
			if (!isInMtrlValid) {
				DataRowImpl mtrlValidRow = new DataRowImpl();
				mtrlValidRow.setString("org_code", orgCode);
				mtrlValidRow.setString("mtrl_code", mtrlCode);
				mtrlValidRow.setNumeric("tt_ab_qty", BigDecimal.ZERO);
				mtrlValidRow.setNumeric("valid_ab_qty", BigDecimal.ZERO);
				mtrlValidRow.setNumeric("rem_ae_qty", BigDecimal.ZERO);
				dsMtrlValid.add(mtrlValidRow);
			}
		}

		// 按物料汇总已齐套需求，并从可用数量中扣除
		List<DataRowImpl> dsCmpMnMtrl = dsCmpMn.stream()
				.collect(Collectors.groupingBy(dataRow -> dataRow.getString("mtrl_code")))
				.entrySet().stream()
				.map(entry -> {
					// Committed analy_tn_qty from dsCmpMn is summed per material across all orders
					// and locked budgets. groupingBy does not accept a null key, so a dsCmpMn row
					// without mtrl_code would make this step throw.
					String key = entry.getKey();
					List<DataRowImpl> value = entry.getValue();
					BigDecimal analyTnTotalQty = value.stream()
							.map(dataRow -> dataRow.getNumeric("analy_tn_qty"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					DataRowImpl cmpMnMtrlRow = new DataRowImpl();
					cmpMnMtrlRow.setString("mtrl_code", key);
					cmpMnMtrlRow.setNumeric("analy_tn_qty", analyTnTotalQty);
					return cmpMnMtrlRow;
				})
				.collect(Collectors.toList());
		// Committed demand is taken off each material's gross total before any budget is served.
		// This runs before the loop, so the selected budgets only compete for what is left.
		dsMtrlValid.forEach(dsMtrlValidRow -> {
			String mtrlCode = dsMtrlValidRow.getString("mtrl_code");
			DataRowImpl cmpMnMtrlRow = dsCmpMnMtrl.stream()
					.filter(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")))
					.findFirst()
					.orElse(null);
			if (cmpMnMtrlRow != null) {
				BigDecimal ttAbQty = dsMtrlValidRow.getNumeric("tt_ab_qty");
				BigDecimal analyTnQty = cmpMnMtrlRow.getNumeric("analy_tn_qty");
				// The result is clamped at zero. For example, a total of 100 with 70 committed
				// leaves valid and remaining at 30, while 120 committed (or exactly 100) leaves
				// both at 0. Materials with no committed demand keep their starting values.
				if (NumberUtils.greater(ttAbQty, analyTnQty)) {
					dsMtrlValidRow.setNumeric("valid_ab_qty", NumberUtils.subtract(ttAbQty, analyTnQty));
					dsMtrlValidRow.setNumeric("rem_ae_qty", NumberUtils.subtract(ttAbQty, analyTnQty));
				} else {
					dsMtrlValidRow.setNumeric("valid_ab_qty", BigDecimal.ZERO);
					dsMtrlValidRow.setNumeric("rem_ae_qty", BigDecimal.ZERO);
				}
			}
		});

		// 按需求预算的主要物料逐条分配
		for (DataRowImpl allocMainRow : dsAllocMain.getRows()) {
			// Each main_code group of a budget is settled in one pass. Quantity left over from one
			// pass is what the next row in dsAllocMain sees.
			String lWplanCode = allocMainRow.getString("wplan_code");
			String lMainCode = allocMainRow.getString("main_code");
			BigDecimal lTnQtys = allocMainRow.getNumeric("tn_qty_s");

			// 查出来主要物料
			List<DataRowImpl> mtrlValidFilterList = dsMtrlValid.stream()
					.filter(dsMtrlValiRow -> lMainCode.equals(dsMtrlValiRow.getString("mtrl_code")))
					.collect(Collectors.toList());
			// If the main material has no availability row, zero is used, which sends the group
			// into the shortfall branches.
			BigDecimal lRemAeQty = mtrlValidFilterList.stream().findFirst()
					.map(dsMtrlValiRow -> dsMtrlValiRow.getNumeric("rem_ae_qty"))
					.orElse(BigDecimal.ZERO);

			//剩余可用数量大于等于需求数量 直接记录齐套的物料
			if (NumberUtils.greaterEqual(lRemAeQty, lTnQtys)) {
				// 主要物料标识为齐套
				List<DataRowImpl> dsAllocLogFilterList = dsAllocLog.stream()
						.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
								&& "y".equals(dataRow.getString("is_main")) && lMainCode.equals(dataRow.getString("mtrl_code")))
						.collect(Collectors.toList());
				// Case of enough stock. For example, 150 remaining against a need of 100: the main
				// log row records ab_m_qty 150 (the figure before deduction), gets tn_qty 100 and
				// is marked processed.
				dsAllocLogFilterList.forEach(dataRow -> {
					dsAllocLog.remove(dataRow);
					dataRow.setNumeric("ab_m_qty", lRemAeQty);
					dataRow.setNumeric("tn_qty", lTnQtys);
					dataRow.setInt("flg", 1);
					dsAllocLog.add(dataRow);
				});

				// 非主要物料需求清零
				dsAllocLogFilterList = dsAllocLog.stream()
						.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
								&& "n".equals(dataRow.getString("is_main")))
						.collect(Collectors.toList());
				// With the main material covering the whole need, every non-main row of the same
				// group gets zero demand and zero available, so nothing is drawn from substitutes.
				dsAllocLogFilterList.forEach(dataRow -> {
					dsAllocLog.remove(dataRow);
					dataRow.setNumeric("ab_m_qty", BigDecimal.ZERO);
					dataRow.setNumeric("tn_qty", BigDecimal.ZERO);
					dataRow.setInt("flg", 1);
					dsAllocLog.add(dataRow);
				});

				// 齐套主要物料 减少库存
				BigDecimal remAeQty = lRemAeQty.subtract(lTnQtys);
				// The main material's remaining quantity drops by the need. In the example it goes
				// from 150 to 50, which the next budget will see. The loop walks a list collected
				// beforehand, so taking the row out and putting it back does not disturb it.
				mtrlValidFilterList.forEach(dataRow -> {
					dsMtrlValid.remove(dataRow);
					dataRow.setNumeric("rem_ae_qty", remAeQty);
					dsMtrlValid.add(dataRow);
				});
			} else {

				// 1. 先查询当前需求预算下的非主要物料
				List<DataRowImpl> dsAllocNotMain = dsAllocLog.stream()
						.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
								&& "n".equals(dataRow.getString("is_main")))
						.collect(Collectors.toList());

				// 2. 没有非主要物料，则主要物料按剩余可用数量记录
				if (dsAllocNotMain.isEmpty()) {
					// Shortfall with no substitutes. The main row keeps the full need as tn_qty
					// while ab_m_qty shows what was there. For example, 30 remaining against 100
					// records tn 100 and ab 30, and the main material is then used up.
					List<DataRowImpl> dsAllocLogMainFilterList = dsAllocLog.stream()
							.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
									&& "y".equals(dataRow.getString("is_main")) && lMainCode.equals(dataRow.getString("mtrl_code")))
							.collect(Collectors.toList());
					dsAllocLogMainFilterList.forEach(dataRow -> {
						dsAllocLog.remove(dataRow);
						dataRow.setNumeric("ab_m_qty", lRemAeQty);
						dataRow.setNumeric("tn_qty", lTnQtys);
						dataRow.setInt("flg", 1);
						dsAllocLog.add(dataRow);
					});

					// 主要物料剩余可用数量清零
					mtrlValidFilterList.forEach(dataRow -> {
						dsMtrlValid.remove(dataRow);
						dataRow.setNumeric("rem_ae_qty", BigDecimal.ZERO);
						dsMtrlValid.add(dataRow);
					});
				} else {

					// 主要物料需求按剩余可用数量记录
					List<DataRowImpl> dsAllocLogFilterList = dsAllocLog.stream()
							.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
									&& "y".equals(dataRow.getString("is_main")) && lMainCode.equals(dataRow.getString("mtrl_code")))
							.collect(Collectors.toList());
					// Shortfall with substitutes. The main row first takes only what is left, for
					// example 30 of a need of 100, and its stock goes to zero. The gap of 70 (the
					// need minus that remainder) is then covered from the non-main materials of
					// the same group.
					dsAllocLogFilterList.forEach(dataRow -> {
						dsAllocLog.remove(dataRow);
						dataRow.setNumeric("ab_m_qty", lRemAeQty);
						dataRow.setNumeric("tn_qty", lRemAeQty);
						dataRow.setInt("flg", 1);
						dsAllocLog.add(dataRow);
					});

					// 主要物料剩余可用数量清零
					mtrlValidFilterList.forEach(dataRow -> {
						dsMtrlValid.remove(dataRow);
						dataRow.setNumeric("rem_ae_qty", BigDecimal.ZERO);
						dsMtrlValid.add(dataRow);
					});

					// 3. 计算需要由非主要物料补足的差额
					BigDecimal lDfQty = NumberUtils.subtract(lTnQtys, lRemAeQty);

					// 4. 过滤出非主要物料，并按照剩余可用数量倒序排序
					List<DataRowImpl> dsMtrlValidNotMain = dsMtrlValid.stream()
							.filter(dsMtrlValiRow -> {
								// Candidates are the availability rows of the group's non-main
								// materials, sorted by remaining quantity from largest to
								// smallest, so the largest stock is drawn first.
								String validMtrlCode = dsMtrlValiRow.getString("mtrl_code");
								return dsAllocNotMain.stream().anyMatch(notMainRow -> validMtrlCode.equals(notMainRow.getString("mtrl_code")));
							})
							.sorted(Comparator.comparing(dsMtrlValiRow -> dsMtrlValiRow.getNumeric("rem_ae_qty"), Comparator.reverseOrder()))
							.collect(Collectors.toList());

					// 5. 遍历非主要物料，扣减剩余可用数量并更新齐套记录
					long lRowNum = 0L;
					for (DataRowImpl drMtrlValidNotMain : dsMtrlValidNotMain) {
						// row_num is written onto the shared availability row, so it is also saved
						// to wms_alloc_mtrl_valid. It is compared with the list size to find the
						// last candidate.
						lRowNum += 1L;
						drMtrlValidNotMain.setLong("row_num", lRowNum);
						String lMtrlCode = drMtrlValidNotMain.getString("mtrl_code");
						// This is read before the branch below changes it, so both branches work
						// from the candidate's quantity at the moment it was reached.
						BigDecimal lRemAeQtyMn = drMtrlValidNotMain.getNumeric("rem_ae_qty");

						// 查询当前非主要物料在日志中的数据
						List<DataRowImpl> notMainAllocLogFilterList = dsAllocLog.stream()
								.filter(allocLogRow -> lWplanCode.equals(allocLogRow.getString("wplan_code")) && lMainCode.equals(allocLogRow.getString("main_code"))
										&& "n".equals(allocLogRow.getString("is_main")) && lMtrlCode.equals(allocLogRow.getString("mtrl_code")))
								.collect(Collectors.toList());

						// 查询当前物料库存剩余量
						List<DataRowImpl> notMainMtrlValidFilterList = dsMtrlValid.stream()
								.filter(mtrlValidRow -> lMtrlCode.equals(mtrlValidRow.getString("mtrl_code")))
								.collect(Collectors.toList());

						// 当前非主要物料的可用数量足够补足差额
						if (NumberUtils.greaterEqual(lRemAeQtyMn, lDfQty)) {

							// 更新当前非主要物料的齐套记录
							for (DataRowImpl dataRow : notMainAllocLogFilterList) {
								// The candidate covers the gap. Its log rows record its remaining
								// quantity as ab_m_qty and take the gap as demand only when is_tn
								// is "0"; otherwise their demand is zero. For example, with a gap
								// of 70 and 90 remaining, the rows get tn 70 or 0.
								boolean isTn = "0".equals(dataRow.getString("is_tn"));
								dsAllocLog.remove(dataRow);
								dataRow.setNumeric("ab_m_qty", lRemAeQtyMn);
								if (isTn==true) {
									dataRow.setNumeric("tn_qty", lDfQty);
								} else {
									dataRow.setNumeric("tn_qty", BigDecimal.ZERO);
								}

								dataRow.setInt("flg", 1);
								dsAllocLog.add(dataRow);
							}

							// 减少物料剩余的可用数量
							for (DataRowImpl dataRow : notMainMtrlValidFilterList) {
								dsMtrlValid.remove(dataRow);
								// Only the gap is consumed from the substitute, so in the example
								// 90 becomes 20 for later budgets, even when its log row recorded
								// zero demand because is_tn is not "0".
								dataRow.setNumeric("rem_ae_qty", NumberUtils.subtract(dataRow.getNumeric("rem_ae_qty"), lDfQty));
								dsMtrlValid.add(dataRow);
							}

							// 差额已全部补足
							lDfQty = BigDecimal.ZERO;

							// 需要将这个主要物料改为齐套状态
							List<DataRowImpl> dsAllocLogMainFilterList = dsAllocLog.stream()
									.filter(dataRow -> lWplanCode.equals(dataRow.getString("wplan_code")) && lMainCode.equals(dataRow.getString("main_code"))
											&& "y".equals(dataRow.getString("is_main")) && lMainCode.equals(dataRow.getString("mtrl_code")))
									.collect(Collectors.toList());
							// When is_tn is not "0", the main row gets back the full need (100 in
							// the example), because the substitute carries no demand. When it is
							// "0", the main row keeps its earlier share (30), which together with
							// the substitute's 70 makes up the total.
							dsAllocLogMainFilterList.forEach(dataRow -> {
								boolean isNotTn = !"0".equals(dataRow.getString("is_tn"));
								if (isNotTn==true) {
									  dsAllocLog.remove(dataRow);
									  dataRow.setNumeric("tn_qty", lTnQtys);
									  dataRow.setInt("flg", 1);
									  dsAllocLog.add(dataRow);
								}
							});

						} else {

							// 最后一个非主要物料，剩余差额记到主要物料上
							if (lRowNum == dsMtrlValidNotMain.size()) {

								// 更新当前非主要物料的齐套记录
								for (DataRowImpl dataRow : notMainAllocLogFilterList) {
									// The last candidate still falls short. Its log rows take all
									// it has when is_tn is "0" (zero demand otherwise), and its
									// stock is then zeroed below.
									boolean isTn = "0".equals(dataRow.getString("is_tn"));
									dsAllocLog.remove(dataRow);
									dataRow.setNumeric("ab_m_qty", lRemAeQtyMn);
									if (isTn==true) {
										dataRow.setNumeric("tn_qty", lRemAeQtyMn);
									} else {
										dataRow.setNumeric("tn_qty", BigDecimal.ZERO);
									}
									dataRow.setInt("flg", 1);
									dsAllocLog.add(dataRow);
								}

								// 需要将这个主要物料改为齐套状态
								for (DataRowImpl dataRow : dsAllocLogFilterList) {
									boolean isTn = "0".equals(dataRow.getString("is_tn"));
									dsAllocLog.remove(dataRow);
									if (isTn==true) {
										// dsAllocLogFilterList still holds this group's main rows
										// from the shortfall step. Example: need 100, main 30, gap
										// 70; candidate A (50) leaves a gap of 20; last candidate
										// B has 10. The main row becomes 30 + (20 - 10) = 40, so
										// 40 + 50 + 10 = 100. When is_tn is not "0", the main row
										// gets the full 100 instead.
										dataRow.setNumeric("tn_qty", dataRow.getNumeric("tn_qty").add(lDfQty.subtract(lRemAeQtyMn)));
									} else {
										dataRow.setNumeric("tn_qty", lTnQtys);
									}
									
									dataRow.setInt("flg", 1);
									dsAllocLog.add(dataRow);
								}
								// The shortfall has now been fully placed on the main row, so the
								// gap is closed and the clean-up check below ends the pass.
								lDfQty = BigDecimal.ZERO;

							} else {

								// 当前非主要物料按剩余可用数量记录
								for (DataRowImpl dataRow : notMainAllocLogFilterList) {
									// Not the last candidate: its whole remaining quantity is
									// taken as demand, whatever is_tn is, and the gap shrinks by
									// that amount. In the example, A takes 50 and the gap drops
									// from 70 to 20.
									dsAllocLog.remove(dataRow);
									dataRow.setNumeric("ab_m_qty", lRemAeQtyMn);
									dataRow.setNumeric("tn_qty", lRemAeQtyMn);
									dataRow.setInt("flg", 1);
									dsAllocLog.add(dataRow);
								}
								lDfQty = lDfQty.subtract(lRemAeQtyMn);
							}

							// 当前非主要物料可用数量设置为0
							for (DataRowImpl dataRow : notMainMtrlValidFilterList) {
								// A substitute reached in either shortfall branch is fully used
								// up.
								dsMtrlValid.remove(dataRow);
								dataRow.setNumeric("rem_ae_qty", BigDecimal.ZERO);
								dsMtrlValid.add(dataRow);
							}
						}

						// 差额已分配完，其余未处理的非主要物料需求清零
						if (NumberUtils.lessEqual(lDfQty, BigDecimal.ZERO)) {
							// When the gap is closed, the group's non-main rows that were never
							// processed (flg 0) get zero demand. The break then skips the
							// remaining candidates. If the candidates run out first, the
							// last-candidate branch closes the gap anyway.
							List<DataRowImpl> otherDsAllocLog = dsAllocLog.stream()
									.filter(otherAllocLog -> lWplanCode.equals(otherAllocLog.getString("wplan_code"))
											&& lMainCode.equals(otherAllocLog.getString("main_code"))
											&& "n".equals(otherAllocLog.getString("is_main")) && otherAllocLog.getInt("flg") == 0)
									.collect(Collectors.toList());
							otherDsAllocLog.forEach(otherAllocLogRow -> {
								dsAllocLog.remove(otherAllocLogRow);
								otherAllocLogRow.setNumeric("ab_m_qty", BigDecimal.ZERO);
								otherAllocLogRow.setNumeric("tn_qty", BigDecimal.ZERO);
								otherAllocLogRow.setInt("flg", 1);
								dsAllocLog.add(otherAllocLogRow);
							});
							break;
						}
					}
				}
			}
		}
		// Everything the save step needs goes back on the caller's params row. Nothing is stored
		// at this point except the running flag, so the caller can inspect the result before
		// calling saveMtrlRequireAlloc with the same row.
		params.setInt("mtrlfull_cond", mtrlFullCond);
		params.setInt("prefull_cond", preFullCond);
		params.setInt("three_flag", threeFlag);
		params.setDate("alloc_bdate", currentTime);
		params.setObject("ds_mo_rel", dsMoRel);
		params.setObject("ds_pmn_rel", dsPmnRel);
		params.setObject("ds_wplan_rel", dsWplanRel);
		params.setObject("ds_cmp_mn", dsCmpMn);
		params.setObject("ds_alloc_mtrl_stock", dsAllocMtrlStock);
		params.setObject("ds_mtrl_stock_dt", dsMtrlStockDt);
		params.setObject("ds_alloc_mtrl_online", dsAllocMtrlOnline);
		params.setObject("ds_mtrl_online_dt", dsMtrlOnlineDt);
		params.setObject("ds_alloc_mtrl_prein", dsAllocMtrlPrein);
		params.setObject("ds_mtrl_prein_dt", dsMtrlPreinDt);
		params.setObject("ds_alloc_log", dsAllocLog);
		params.setObject("ds_mtrl_valid", dsMtrlValid);
		params.setObject("ds_wplan", dsWplan);
		// The updated flag row is passed along so saveMtrlRequireAlloc can match the stored record
		// and end the run.
		params.setObject("bs_anay_info", anayInfoRow);
	}

	/**
	 * 保存物料齐套数据
	 *
	 * @param params
	 */
	@MasterTransactional
	public void saveMtrlRequireAlloc(DataRow params) {
		// mtrlfull_cond and alloc_bdate are only present after mtrlRequireAlloc has filled params.
		// store_codestr and remark are read later without being checked.
		checkHelper.checkParams(params, new String[] { "org_code", "mtrlfull_cond", "alloc_bdate" }, 3L);
		String orgCode = params.getString("org_code");
		String userCode = requestHelper.getUser().getUserCode();
		int mtrlFullCond = params.getInt("mtrlfull_cond");
		Date analyBdate = params.getDate("alloc_bdate");

		// 生成分配编号
		DataRow allocCodeParams = new DataRowImpl();
		allocCodeParams.setString("dn_rule_code", "WMS_ALLOC_CODE");
		allocCodeParams.setString("org_code", orgCode);
		// One new allocation code is stamped on every row inserted below, and it is the key that
		// the later update statements use to find this run's rows.
		String allocCode = bsService.createCode(allocCodeParams);

		// 保存工单数据
		if (params.existsAndNotEmpty("ds_mo_rel")) {
			DataTable dsMoRel = params.getObject("ds_mo_rel", DataTable.class);
			// Every relation row is given the organisation, the allocation code and an
			// mtrlfull_bqty of zero before the batch insert. Each ds_* table is skipped when it is
			// absent or empty.
			dsMoRel.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setNumeric("mtrlfull_bqty", BigDecimal.ZERO);
			});
			masterDaoHelper.insertTable("wms_alloc_mo_rel", dsMoRel);
		}

		// 保存非生产备料数据
		if (params.existsAndNotEmpty("ds_pmn_rel")) {
			DataTable dsPmnRel = params.getObject("ds_pmn_rel", DataTable.class);
			dsPmnRel.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setNumeric("mtrlfull_bqty", BigDecimal.ZERO);
			});
			masterDaoHelper.insertTable("wms_alloc_pmn_rel", dsPmnRel);
		}

		// 保存需求预算数据
		if (params.existsAndNotEmpty("ds_wplan_rel")) {
			DataTable dsWplanRel = params.getObject("ds_wplan_rel", DataTable.class);
			dsWplanRel.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setNumeric("mtrlfull_bqty", BigDecimal.ZERO);
			});
			masterDaoHelper.insertTable("wms_alloc_wplan_rel", dsWplanRel);
		}

		// 保存已齐套单据明细
		if (params.existsAndNotEmpty("ds_cmp_mn")) {
			DataTable dsCmpMn = params.getObject("ds_cmp_mn", DataTable.class);
			long seq = 1L;
			// Each committed-demand row is stamped with a running seq and mtrlfull_stat 3.
			for (DataRowImpl dataRow : dsCmpMn.getRows()) {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				seq += 1L;
				dataRow.setLong("seq", seq);
				dataRow.setInt("mtrlfull_stat", 3);
			}
			masterDaoHelper.insertTable("wms_alloc_cmpmn", dsCmpMn);
		}

		// 保存物料库存合计
		if (params.existsAndNotEmpty("ds_alloc_mtrl_stock")) {
			DataTable dsAllocMtrlStock = params.getObject("ds_alloc_mtrl_stock", DataTable.class);
			// The total and detail snapshots only need the organisation and allocation code added;
			// their quantities are stored as the analysis computed them.
			dsAllocMtrlStock.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			masterDaoHelper.insertTable("wms_alloc_mtrl_stock", dsAllocMtrlStock);
		}

		// 保存在仓物料明细
		if (params.existsAndNotEmpty("ds_mtrl_stock_dt")) {
			DataTable dsMtrlStockDt = params.getObject("ds_mtrl_stock_dt", DataTable.class);
			dsMtrlStockDt.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			masterDaoHelper.insertTable("wms_alloc_mtrl_stock_dt", dsMtrlStockDt);
		}

		// 保存在线物料合计
		if (params.existsAndNotEmpty("ds_alloc_mtrl_online")) {
			DataTable dsAllocMtrlOnline = params.getObject("ds_alloc_mtrl_online", DataTable.class);
			dsAllocMtrlOnline.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			masterDaoHelper.insertTable("wms_alloc_mtrl_online", dsAllocMtrlOnline);
		}

		// 保存在线物料明细（去掉没有关联单号的记录）
		if (params.existsAndNotEmpty("ds_mtrl_online_dt")) {
			DataTable dsMtrlOnlineDt = params.getObject("ds_mtrl_online_dt", DataTable.class);
			long seq = 0L;
			// The explicit iterator lets rows without analy_ref_code be removed while walking the
			// table. seq only counts the kept rows, so it stays gap-free: of 5 rows where 2 lack a
			// code, the kept 3 get 1, 2 and 3.
			Iterator<DataRowImpl> it = dsMtrlOnlineDt.iterator();
			while (it.hasNext()) {
				DataRow dataRow = it.next();
				if (!dataRow.existsAndNotEmpty("analy_ref_code")) {
					it.remove();
					continue;
				}
				seq += 1L;
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setLong("seq", seq);
			}
			masterDaoHelper.insertTable("wms_alloc_mtrl_online_dt", dsMtrlOnlineDt);
		}

		// 保存预入库物料合计
		if (params.existsAndNotEmpty("ds_alloc_mtrl_prein")) {
			DataTable dsAllocMtrlPrein = params.getObject("ds_alloc_mtrl_prein", DataTable.class);
			dsAllocMtrlPrein.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			masterDaoHelper.insertTable("wms_alloc_mtrl_prein", dsAllocMtrlPrein);
		}

		// 保存预入库物料明细
		if (params.existsAndNotEmpty("ds_mtrl_prein_dt")) {
			DataTable dsMtrlPreinDt = params.getObject("ds_mtrl_prein_dt", DataTable.class);
			long seq = 0L;
			// Pre-receipt detail rows are numbered from 1 in table order.
			for (DataRowImpl dataRow : dsMtrlPreinDt.getRows()) {
				seq += 1L;
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setLong("seq", seq);
			}
			masterDaoHelper.insertTable("wms_alloc_mtrl_prein_dt", dsMtrlPreinDt);
		}

		// 保存物料齐套记录
		if (params.existsAndNotEmpty("ds_alloc_log")) {
			DataTable dsAnalyLog = params.getObject("ds_alloc_log", DataTable.class);
			long seq = 0L;
			// Log rows are numbered in their current table order. Rows changed during allocation
			// were taken out and put back, so this numbering follows that order rather than the
			// query's.
			for (DataRowImpl dataRow : dsAnalyLog.getRows()) {
				seq += 1L;
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
				dataRow.setLong("seq", seq);
			}
			masterDaoHelper.insertTable("wms_alloc_log", dsAnalyLog);
		}

		// 保存物料可用数量合计
		if (params.existsAndNotEmpty("ds_mtrl_valid")) {
			DataTable dsMtrlValid = params.getObject("ds_mtrl_valid", DataTable.class);
			dsMtrlValid.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			// The availability rows carry tt, valid and remaining quantities plus row_num where it
			// was set, so the saved snapshot shows what each material had left after this run.
			masterDaoHelper.insertTable("wms_alloc_mtrl_valid", dsMtrlValid);
		}

		// 保存参与分配的需求预算
		if (params.existsAndNotEmpty("ds_wplan")) {
			DataTable dsWplan = params.getObject("ds_wplan", DataTable.class);
			dsWplan.forEach(dataRow -> {
				dataRow.setString("org_code", orgCode);
				dataRow.setString("alloc_code", allocCode);
			});
			// wms_alloc_wplan must be inserted before the updates below, which find this run's
			// budgets by joining to it on the allocation code.
			masterDaoHelper.insertTable("wms_alloc_wplan", dsWplan);
		}
		DataRow updateParams = new DataRowImpl();
		// This one timestamp stamps every update below, and it also becomes the header's end date
		// and the flag row's end date.
		Date updatedDate = masterDaoHelper.getServerDateTime(true);
		updateParams.setString("org_code", orgCode);
		updateParams.setString("alloc_code", allocCode);
		updateParams.setString("updated_by", userCode);
		updateParams.setDate("updated_date", updatedDate);
		StringBuilder query = new StringBuilder();

		// 更新分配记录到单据上
		query.append("update bs_wplan_analy a \n");
		// Budgets that already have an analysis row are linked to this allocation code.
		query.append("set alloc_code=:alloc_code,updated_by=:updated_by,updated_date=:updated_date\n");
		query.append("where exists (\n");
		query.append(" select 1 from wms_alloc_wplan x \n");
		query.append(" where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x.alloc_code=:alloc_code)\n");
		masterDaoHelper.update(query.toString(), updateParams);

		// 获取未生成齐套参照数据的需求预算
		query = new StringBuilder();
		// Budgets from this run that have no analysis row yet.
		query.append("select a.org_code,a.wplan_code \n");
		query.append("from wms_alloc_wplan a \n");
		query.append("where a.org_code=:org_code and a.alloc_code=:alloc_code\n");
		query.append("and not exists (\n");
		query.append(" select 1 from bs_wplan_analy x \n");
		query.append(" where a.org_code=x.org_code and a.wplan_code=x.wplan_code\n");
		query.append(") \n");
		DataTable dsNotAnaly = masterDaoHelper.select(query.toString(), updateParams);
		if (dsNotAnaly.isNotEmpty()) {
			dsNotAnaly.forEach(drNotAnaly -> {
				// For each budget returned, a new unlocked analysis row is inserted with
				// mtrlfull_stat 3, zero mtrlfull_bqty and this allocation code if checkData finds
				// no row. Otherwise the row it returns is updated to this code, matched on its old
				// organisation, budget and allocation code.
				DataRow drWplanAnaly = checkHelper.checkData("bs_wplan_analy", drNotAnaly, 0L);
				if (drWplanAnaly == null) {
					drWplanAnaly = DataRowImpl.create().setString("org_code", drNotAnaly.getString("org_code"))
							.setString("wplan_code", drNotAnaly.getString("wplan_code"))
							.setString("is_lockstock", "n")
							.setInt("mtrlfull_stat", 3)
							.setNumeric("mtrlfull_bqty", BigDecimal.ZERO)
							.setString("alloc_code", allocCode);
					masterDaoHelper.insertTable("bs_wplan_analy", drWplanAnaly);
				} else {
					DataRow updateWplanAnaly = DataRowImpl.create().setObject("old_org_code", drWplanAnaly.getObject("org_code"))
							.setObject("old_wplan_code", drWplanAnaly.getObject("wplan_code"))
							.setObject("old_alloc_code", drWplanAnaly.getObject("alloc_code"))
							.setObject("alloc_code", allocCode);
					masterDaoHelper.updateTable("bs_wplan_analy", updateWplanAnaly);
				}
			});
		}

		// 按分配记录更新计划物料需求的需求数量和净需求数量
		query = new StringBuilder();
		// Each plan material with a log row in this allocation gets that row's allocated demand as
		// tn_qty. The rule requires exactly one log row per organisation, budget, material,
		// is_main and main_code. Rows with no log row keep their values.
		query.append("update bs_wplan_mn_mtrl m\n");
		query.append("  set (tn_qty,nn_qty) =\n");
		query.append("  (select tn_qty, \n");
		// The net quantity is the demand minus the loss, and is used only when there is a loss
		// smaller than the demand. For example, tn 100 with loss 5 gives 95, tn 3 with loss 5
		// gives 3, and tn 0 gives 0.
		query.append("     case when loss_qty > 0 and tn_qty > loss_qty then tn_qty - loss_qty else tn_qty end nn_qty \n");
		query.append("   from wms_alloc_log n\n");
		query.append("   where \n");
		query.append("   n.org_code=:org_code\n");
		query.append("   and n.alloc_code=:alloc_code\n");
		query.append("   and n.org_code = m.org_code\n");
		query.append("   and n.wplan_code = m.wplan_code\n");
		query.append("   and n.mtrl_code = m.mtrl_code\n");
		query.append("   and n.is_main = m.is_main\n");
		query.append("   and n.main_code = m.main_code),\n");
		query.append("  updated_by=:updated_by,\n");
		query.append("  updated_date=:updated_date\n");
		query.append("where exists(select 1 from wms_alloc_log o\n");
		query.append("  where\n");
		query.append("  o.org_code=:org_code\n");
		query.append("  and o.alloc_code=:alloc_code\n");
		query.append("  and o.org_code = m.org_code\n");
		query.append("  and o.wplan_code = m.wplan_code\n");
		query.append("  and o.mtrl_code = m.mtrl_code\n");
		query.append("  and o.is_main = m.is_main\n");
		query.append("  and o.main_code = m.main_code)\n");
		masterDaoHelper.update(query.toString(), updateParams);

		// 按主要物料汇总更新净需求合计
		query = new StringBuilder();
		// This must run after the nn_qty update. Every plan material row of a budget in this
		// allocation gets the nn_qty total of its budget and main_code group across all BOM sides.
		// For example, a main at 40 and a substitute at 60 both get nn_qty_s 100.
		query.append("update bs_wplan_mn_mtrl m set nn_qty_s=(select sum(nn_qty) \n");
		query.append("from bs_wplan_mn_mtrl n \n");
		query.append("where m.org_code=n.org_code and m.wplan_code=n.wplan_code and m.main_code=n.main_code)\n");
		query.append("where exists(select 1 from bs_wplan_mn_mtrl o\n");
		query.append("      where\n");
		query.append("      exists(select 1 from wms_alloc_wplan x where m.org_code=x.org_code \n");
		query.append("       and m.wplan_code=x.wplan_code and x.org_code=:org_code and x.alloc_code=:alloc_code)\n");
		query.append("      and o.org_code = m.org_code\n");
		query.append("      and o.wplan_code = m.wplan_code\n");
		query.append("      and o.mtrl_code = m.mtrl_code\n");
		query.append("      and o.is_main = m.is_main\n");
		query.append("      and o.main_code = m.main_code)\n");

		masterDaoHelper.update(query.toString(), updateParams);
		// The header records who ran the allocation, stat 2, the condition used, the analysis
		// start from mtrlRequireAlloc and the save time as the end, plus the store list and remark
		// from params.
		DataRow wmsAllocHd = new DataRowImpl();
		wmsAllocHd.setString("org_code", orgCode);
		wmsAllocHd.setString("alloc_code", allocCode);
		wmsAllocHd.setString("alloc_user", userCode);
		wmsAllocHd.setInt("alloc_stat", 2);
		wmsAllocHd.setInt("mtrlfull_cond", mtrlFullCond);
		wmsAllocHd.setDate("alloc_bdate", analyBdate);
		wmsAllocHd.setDate("alloc_edate", updatedDate);
		wmsAllocHd.setString("store_codestr", params.getString("store_codestr"));
		wmsAllocHd.setString("remark", params.getString("remark"));
		masterDaoHelper.insertTable("wms_alloc_hd", wmsAllocHd);

		// bs_anay_info must be present in params, because its values are read directly. They
		// identify the flag row written by mtrlRequireAlloc, which is then set to stat 2 with the
		// save time as its end, allowing a new analysis to start.
		DataRow oldAnayInfoRow = params.getObject("bs_anay_info", DataRow.class);
		DataRow updatedAnayInfo = new DataRowImpl();
		updatedAnayInfo.setObject("old_anay_info_type", oldAnayInfoRow.getObject("anay_info_type"));
		updatedAnayInfo.setObject("old_anay_by", oldAnayInfoRow.getObject("anay_by"));
		updatedAnayInfo.setObject("old_anay_info_stat", oldAnayInfoRow.getObject("anay_info_stat"));
		updatedAnayInfo.setObject("old_anay_eof_date", oldAnayInfoRow.getObject("anay_eof_date"));
		updatedAnayInfo.setObject("anay_by", userCode);
		updatedAnayInfo.setObject("anay_info_stat", 2);
		updatedAnayInfo.setObject("anay_eof_date", updatedDate);
		masterDaoHelper.updateTable("bs_anay_info", updatedAnayInfo);
		// The result message with the new allocation code is returned through the _error_message_
		// key on params.
		params.setString("_error_message_", messageHelper.getAsFormat("wms.msg.0698", new Object[] { allocCode }));
	}

}
