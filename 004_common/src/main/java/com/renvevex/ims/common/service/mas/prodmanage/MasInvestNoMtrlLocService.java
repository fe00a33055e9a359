/*
 * Decides whether a production plan can take another production order, and carries out that
 * release. checkInvestPl looks at a plan's orders and returns one of two things: the plan header
 * merged with the earliest-starting order that can be released, or the orders already released
 * when the plan is full or has nothing left to release. checkInvestMo checks one order against its
 * plan, schedule, phase, rework state, release limit and calendar policy, then loads its progress
 * rows and standard capacity. saveInvest uses what that check left behind to write the status
 * change, progress, work-piece status and logs. The steps pass data to each other through a
 * DataRow stored under params "row", so saveInvest must run on the same params after checkInvestMo
 * succeeds.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each step reads and writes the nested "row" DataRow in params. Earlier steps put keys such as
 * pl_hd, mo_hd, sched_hd, sched_dts, mo_prog_dts, std_cy and log_hd there for later steps, so
 * calling steps out of order can leave a later step reading a missing key.
 */
public class MasInvestNoMtrlLocService extends BaseService {
	/**
	 * Turns a moprewk_stat code into its display text for the rework-state error message.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Supplies the organisation parameter bsp152, which selects the calendar check policy.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Used for the plan calendar lookup, the standard capacity lookup and the document log insert.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Hooks called before checking, after checking and after saving an order release.
	 */
	@Autowired
	private MasServiceIntercept masServiceIntercept;
	
	/**
	 * 校验计划是否可投放，返回计划信息及推荐投放的生产单；
	 * 已投放数达到最大投放数或无待投放生产单时，返回已投放的生产单(result_mes)
	 */
	public DataRow checkInvestPl(DataRow params) {
		// Each check either throws BusinessException or leaves data in params. A result_mes entry
		// in params is the signal to stop early and report the released orders instead of
		// proposing a new one.
		DataRow result = new DataRowImpl();
		//参数
		checkInvestPlParams(params);
		//校验计划
		checkInvestPlData(params);
		//已投放的生产单数达到计划最大投放数时，记录已投放的生产单
		checkInvestPlMoPos(params);
		// If result_mes is set here, the number of distinct orders in status 2 or 3 has reached
		// max_put_count, so no further order is proposed.
		if (params.existsAndNotEmpty("result_mes")) {
			//增加结果提示、tb_user
			result.setObject("result_mes", params.getObject("result_mes"));
			// Besides the result_mes table, copies the columns of the most recently released order
			// (by tb_date) into the result.
			setPlResultMesTbDate(result);
			return result;
		}
		//允许投放则查询生产单的状态
		checkInvestPlMoStat(params);
		// Set at this point only when no order has status 1 or 5, and the orders in status 2 or 3
		// are not all POS orders.
		if (params.existsAndNotEmpty("result_mes")) {
			//增加结果提示、tbUser
			result.setObject("result_mes", params.getObject("result_mes"));
			setPlResultMesTbDate(result);
			return result;
		}
		//排序
		getInvestPlSort(params, result);
		return result;
	}
	
	
	/**
	 * 校验生产单投放
	 */
	public void checkInvestMo(DataRow params){
		// The API hook runs before any parameter check, so it sees params exactly as they were
		// passed in.
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masNoLocMoPutBeforeCheckForApi(params));
		//参数校验
		checkInvestMoParams(params);
		//数据校验
		checkInvestData(params);
		// Needs mo_hd, so it must run after checkInvestData has loaded the order;
		// checkInvestMoStat likewise reads the pl_hd loaded there.
		ckMoprewkStat(params);
		//校验计划的最大投放工单数
		checkInvestMoStat(params);
		// Runs after the release-limit check. With bsp152 set to 2 it may add warnings to msg_list
		// and set continue_to_next without stopping the release.
		checkInvestMoTactics(params);
		//获取该工单对应得mo_prog
		getInvestMoProgDts(params);
		//获取标准产能
		getInvestProgStdCy(params);
		// The second hook runs last, after mo_prog_dts and std_cy are already in row.
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masNoLocMoPutCheckForApi(params));
	}

	/**
	 * Expects params that already passed checkInvestMo, because the save steps read mo_hd,
	 * mo_prog_dts and std_cy from row without reloading them. saveInvestMo must come first: it
	 * creates log_hd and mo_log, which the progress steps extend and the two log steps read.
	 */
	@MasterTransactional
	public void saveInvest(DataRow params) {
		//保存生产单
		saveInvestMo(params);
		//保存工序进度
		saveInvestProg(params);
		//更新工序进度wp状态
		saveInvestProgWp(params);
		//保存单据日志
		saveInvestLog(params);
		//保存MES生产日志
		saveInvestImsLog(params);
		// Called after all writes, so the hook sees the updated order, progress and log data in
		// the same call.
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masNoLocMoPutSaveForApi(params));
	}
	
	/**
	 * 校验生产单最后一笔工序进度的moprewk_stat，为1或2时不允许投放
	 * @param params
	 */
	private void ckMoprewkStat(DataRow params) {
		// Only the progress row with the highest seq matters; an order with no progress rows
		// passes this check.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		String sql = "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" + 
				"mo_code =:mo_code order by seq desc ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		DataTable dts=masterDaoHelper.select(sql, temp);
		if(dts.isNotEmpty()) {
			DataRow dataRow = dts.get(0);
			// Example: if the latest row has moprewk_stat 2, bs.msg.3106 is built from the order
			// code and the column-mapped display name of 2, and the release is refused.
			if(1 == dataRow.getInt("moprewk_stat") || 2 == dataRow.getInt("moprewk_stat")) {
				String value = columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
				String msg=messageHelper.getAsFormat("bs.msg.3106",new Object[] {moHd.getString("mo_code"),value});
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * Picks the order to propose: status 1 or 5 with include_pos 0, earliest pbdate first. It
	 * relies on checkInvestPlMoStat having run first and confirmed that such orders exist. The
	 * plan header columns are added to result before the chosen order's columns.
	 */
	private DataRow getInvestPlSort(DataRow params, DataRow result) {
		DataRow row = params.getObject("row", DataRow.class);
		//计划单信息
		DataRow plHd = row.getObject("pl_hd", DataRow.class);
		//生产单信息
		DataTable mesDts = row.getObject("mes_dts", DataTable.class);
		//筛选不包含pos的待投放生产单
		List<DataRowImpl> notPos = mesDts.stream().filter(b ->(1== b.getInt("mo_stat") || 5== b.getInt("mo_stat")) && 0 == b.getInt("include_pos")).collect(Collectors.toList());
		//按开始日期排序
		List<DataRowImpl> pbdates = notPos.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"),Comparator.naturalOrder())).collect(Collectors.toList());
		// After the ascending sort, index 0 is the order with the earliest pbdate. For example, of
		// orders starting on the 5th and the 3rd, the one starting on the 3rd is chosen.
		DataRowImpl dataRow = pbdates.get(0);
		result.addAll(plHd);
		result.addAll(dataRow);
		return result;
	}

	/**
	 * 校验计划下生产单的mo_stat及include_pos；
	 * 无待投放生产单时，记录已投放的生产单到result_mes
	 * @param params
	 */
	private void checkInvestPlMoStat(DataRow params) {
		// Loads mes_dts first: the plan's orders that are not over or cancelled and sit on a phase
		// with phase_type 5.
		DataRow row = params.getObject("row", DataRow.class);
		getInvestPlMoMesDts(params);
		//生产单信息
		DataTable mesDts = row.getObject("mes_dts", DataTable.class);
		// A plan with no open orders is an error (mes.msg.0254), not an empty result.
		if(mesDts.isEmpty()) {
			String msg=messageHelper.getAsFormat("mes.msg.0254",new Object[] {params.getString("pl_code")});
			throw new BusinessException(msg);
		}
		//校验是否存在待投放生产单或者草稿生产单
		List<DataRowImpl> listQueueStop = mesDts.stream().filter(b ->1== b.getInt("mo_stat") || 5== b.getInt("mo_stat")).collect(Collectors.toList());
		// With no order in status 1 or 5, the method falls back to the orders in status 2 or 3 so
		// it can report them.
		if(listQueueStop.isEmpty()) {
			//筛出待领料或生产中得生产单
			List<DataRowImpl> list = mesDts.stream().filter(b ->2== b.getInt("mo_stat") || 3== b.getInt("mo_stat")).collect(Collectors.toList());
			if(list.isEmpty()) {
				String msg=messageHelper.getAsFormat("mes.msg.0254",new Object[] {params.getString("pl_code")});
				throw new BusinessException(msg);
			}
			//筛选都是pos号得信息
			List<DataRowImpl> pos = list.stream().filter(b ->1== b.getInt("include_pos")).collect(Collectors.toList());
			// Example: two orders in status 2 or 3 that both have include_pos 1 raise
			// mas.msg.2001; if only one of them is a POS order, both are returned in result_mes.
			if(list.size() == pos.size()) {
				String msg=messageHelper.getAsFormat("mas.msg.2001",new Object[] {params.getString("pl_code")});
				throw new BusinessException(msg);
			}
			//记录返回值，提示使用
			DataTable resultMes = new DataTable();
			list.forEach(b ->resultMes.add(b));
			params.setObject("result_mes", resultMes);
			// Returning with result_mes set makes checkInvestPl stop before proposing an order.
			return;
		}
		List<DataRowImpl> pos = listQueueStop.stream().filter(b ->1== b.getInt("include_pos")).collect(Collectors.toList());
		// The same all-POS rule applies to the status 1 or 5 orders: at least one must have
		// include_pos other than 1 for the plan to offer an order to release.
		if(listQueueStop.size() == pos.size()) {
			String msg=messageHelper.getAsFormat("mas.msg.2001",new Object[] {params.getString("pl_code")});
			throw new BusinessException(msg);
		}
	}

	/**
	 * 查询计划下未结案、未取消的生产单
	 */
	private void getInvestPlMoMesDts(DataRow params) {
		// Joins the schedule to filter by plan, the phase to keep only phase_type 5, and the
		// customer and product views for display fields. The inner joins drop orders that have no
		// schedule or phase row.
		String sql =" select a.phase_code,a.mo_code,a.org_code,a.include_pos,a.erp_mo,a.prod_code,vp.prod_name,vp.prod_desc,\n" + 
				" a.cust_code,d.cust_name,a.p_qty,b.pbdate,b.pedate,a.mo_stat,a.mo_type \n" + 
				" from bs_mo a \n" + 
				" inner join bs_mo_sched b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" + 
				" inner join bs_phase c on a.org_code =c.org_code and a.phase_code =c.phase_code \n" + 
				" left join bs_cust d on a.cust_code =d.cust_code \n" + 
				" left join vi_bs_prod vp on vp.org_code = a.org_code and vp.prod_code = a.prod_code\n" + 
				" where a.org_code =:org_code \n" + 
				" and b.pl_code =:pl_code and a.is_over = 'n'\n" + 
				" and a.is_cancel = 'n' and c.phase_type =5 ";
		DataRow temp = DataRowImpl.create();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("pl_code", params.getObject("pl_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		// Replaces any mes_dts already in row.
		params.getObject("row", DataRow.class).setObject("mes_dts", dts);
	}
	
	/**
	 * 已投放的生产单数达到计划最大投放数时，将已投放的生产单记录到result_mes
	 * @param params
	 */
	private void checkInvestPlMoPos(DataRow params) {
		// sched_dts is reloaded from the database on each call.
		getPlMoSchedDts(params);
		DataRow row = params.getObject("row", DataRow.class);
		DataTable schedDts = row.getObject("sched_dts", DataTable.class);
		// A plan with no scheduled orders skips the limit check entirely.
		if(schedDts.isEmpty()) {
			return;
		}
		List<String> tempMos = new ArrayList<String>();
		DataTable temps = new DataTable();
		schedDts.forEach(b -> {
			// Inside forEach, return skips to the next row. The joins can return one order several
			// times, so each mo_code is counted only once.
			if(tempMos.contains(b.getString("mo_code"))) {
				return;
			}
			if(2 == b.getInt("mo_stat") || 3 == b.getInt("mo_stat")) {
				tempMos.add(b.getString("mo_code"));
				temps.add(b);
			}
		});
		if(tempMos.size()>0) {
			DataRow plHd = row.getObject("pl_hd", DataRow.class);
			long maxPutCount = plHd.getLong("max_put_count");
			// Example: with max_put_count 2 and distinct released orders A and B, 2 >= 2 holds, so
			// A and B go to result_mes; with only A, nothing is set.
			if(tempMos.size() >= maxPutCount) {
				params.setObject("result_mes", temps);
			}
		}
	}

	/**
	 * 查询计划下的生产单排程
	 * @param params
	 */
	private void getPlMoSchedDts(DataRow params) {
		// Writes sched_dts into row. Both checkInvestPlMoPos and checkInvestMoStat call this, so
		// each one reads fresh data.
		DataRow row = params.getObject("row", DataRow.class);
		// The left join to bs_mo_prog keeps only rows without tf_code, to supply tb_date, so an
		// order can appear once per such row. The where conditions on bs_mo_sched and bs_phase
		// make those two left joins act as required matches.
		String sql ="select bs_mo.is_over,bs_mo_prog.tb_date,bs_mo.include_pos,bs_mo.org_code,bs_mo.global_id,bs_mo.mo_code,\n" + 
				"bs_mo.mo_stat,bs_mo_sched.pl_code,bs_mo.init_pbdate,ims_org.org_name,\n" + 
				"bs_mo.erp_mo,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name,bs_mtrl.mtrl_desc as prod_desc,bs_mo.cust_code,\n" + 
				"bs_cust.cust_name,bs_mo.p_qty,bs_mo.init_pedate,bs_mo.mo_type,bs_mo.phase_code \n" + 
				"from bs_mo\n" + 
				"left join bs_mo_prog on bs_mo.org_code = bs_mo_prog.org_code and bs_mo_prog.mo_code = bs_mo.mo_code and bs_mo_prog.tf_code is null \n" + 
				"left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" + 
				"left join ims_org on ims_org.org_code = bs_mo.org_code \n" + 
				"left join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code \n" + 
				"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code  \n" + 
				"left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" + 
				"where bs_mo_sched.org_code =:org_code and  bs_mo_sched.pl_code = :pl_code\n" + 
				"and bs_phase.phase_type = 5 and bs_phase.cal_res_type = 1";
		DataRow in =new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("pl_code", params.getObject("pl_code"));
		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("sched_dts", dts);
	}

	/**
	 获取计划单
	 * @param params
	 */
	private void checkInvestPlData(DataRow params) {
		// Loads the plan header through checkHelper.checkData with the check_type below and stores
		// it as pl_hd; checkInvestPlMoPos later reads max_put_count from it.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_pl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("pl_code", params.getObject("pl_code"));
		in.setLong("check_type", 201330697L);
		DataRow dataRow = checkHelper.checkData(in);
		DataRow row4 = params.getObject("row", DataRow.class);
		row4.setObject("pl_hd", dataRow);
	}

	private void checkInvestPlParams(DataRow params) {
		// org_code and pl_code are required. The nested row is created only if it is absent, so a
		// row supplied by the caller is reused and may already hold data.
		checkHelper.checkParams(params, new String[]{
				"org_code",
				"pl_code"
		}, 3L);
		if(params.notExists("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	/**
	 获取工序进度表
	 */
	private void getInvestMoProgDts(DataRow params) {
		// Reads every progress row of the order, including transferred ones, because
		// saveInvestProg decides by tf_code whether to insert or update.
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {
				"org_code",
				"mo_code"
		});
		String sql ="select org_code, mo_code, seq, pl_code, tb_date, tb_user, ld_edate, ld_dpart,\n" + 
				" tse_date, tse_user, tf_date, tf_user, tf_code, std_cy from bs_mo_prog where org_code =:org_code and mo_code=:mo_code";
		DataTable dts = masterDaoHelper.select(sql, temp);
		params.getObject("row", DataRow.class).setObject("mo_prog_dts", dts);
	}
	
	/**
	 * 按参数bsp152校验计划当前时段的日历：1不校验，2提示后继续，3报错
	 */
	private void checkInvestMoTactics(DataRow params) {
	    // Policy from bsp152: 1 skips the check; 3 fails on an unsuitable calendar slot; 2 records
	    // a warning and sets continue_to_next. Any other value queries the calendar but takes no
	    // action.
	    String orgCode = params.getString("org_code");
	    String plCode = params.getString("pl_code");
	    //工单投放校验处理策略
        int bsp152 = bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (bsp152 == 1) {
            return;
        }
        //获取计划当前时段的日历
        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", plCode);
        // The lookup covers the span from the current server time to three minutes later, and is
        // made for the plan passed as obj_code.
        calDataParam.setDate("b_ofdate", masterDaoHelper.getServerDateTime());
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
        // If the window has no calendar entries there is no check, even under policy 3.
        if (calDetailDataSet.isEmpty()) {
            return;
        }
        List<DataRowImpl> list = calDetailDataSet.stream().sorted(Comparator.comparing(dataRow -> dataRow.getDate("b_ofdate")))
                .collect(Collectors.toList());
        // Only the entry with the earliest b_ofdate in the window is judged.
        DataRowImpl dataRow = list.get(0);
        if (bsp152 == 3) {
            String msg = "";
            // time_type 0 gives bs.msg.2504, any value other than 1 or 3 gives bs.msg.2506, and 1
            // or 3 passes. Example: time_type 2 under policy 3 throws bs.msg.2506.
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2504");
                throw new BusinessException(msg);
            }
            //1、3
            if (1 != dataRow.getInt("time_type") && 3 != dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }    
        }
        if (bsp152 == 2) {
          //特殊处理提示
            String msg = "";
            // Under policy 2 the same cases produce warnings instead: 0 gives bs.msg.2504, other
            // values outside 1 and 3 give bs.msg.2505. Callers must read msg_list to see them.
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2504");
                this.addInvestMsg(params,msg);
                params.setObject("continue_to_next", "y");
                return;
            }
          //1、3
            if (1 != dataRow.getInt("time_type") && 3 != dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2505");
                this.addInvestMsg(params,msg);
                params.setObject("continue_to_next", "y");
            }    
        }
    }
	
	private void addInvestMsg(DataRow params, String msg) {
        // Appends to an existing msg_list or creates one. The stored object is cast to
        // List<String> without a type check, so msg_list must hold a mutable list of strings.
        if (params.exists("msg_list")) {
            List<String> msgList = (List<String>) params.getObject("msg_list", List.class);
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        }else {
            List<String>  msgList = new ArrayList<String>();
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        }
    }

    /**
	校验是否达到计划的最大同时生产的工单数
	 */
	private void checkInvestMoStat(DataRow params) {
		// Reloads sched_dts for the plan in params and keeps the distinct orders in status 2 or 3
		// under row "result".
		getPlMoSchedDts(params);
		DataRow row = params.getObject("row", DataRow.class);
		DataRow plHd = row.getObject("pl_hd", DataRow.class);
		//生产单排程
		DataTable schedDts = row.getObject("sched_dts", DataTable.class);
		//筛选已投放的生产单
		DataTable result = new DataTable();
		row.setObject("result", result);
		List<String> tempMos = new ArrayList<String>();
		schedDts.forEach(b ->{
			int moStat = b.getInt("mo_stat");
			if((2 == moStat || 3 == moStat) && !tempMos.contains(b.getString("mo_code"))) {
				tempMos.add(b.getString("mo_code"));
				result.add(b);
			}
		});
		long maxPutCount = plHd.getLong("max_put_count");
		//加上现在需要投放的工单数
		if(result.size()+1 > maxPutCount) {
			String msg=messageHelper.getAsFormat("mes.msg.0258",new Object[] {plHd.getString("pl_code"),result.size(),maxPutCount});
			throw new BusinessException(msg);
		}
	}
	
	/**
	 * The order of these steps matters: checkInvestDataPhase reads the mo_hd written by
	 * checkInvestDataMo. Each step throws on the first mismatch it finds.
	 */
	private void checkInvestData(DataRow params) {
		//查询生产单
		checkInvestDataMo(params);
		//校验计划单
		checkInvestDataPl(params);
		//获取指定工序
		checkInvestDataPhase(params);
		//获取生产单排程
		checkInvestDataSched(params);
	}
	
	/**
	如果计划单的MO<>传进来校验mo
	MO是否是2（待领料）3（生产中）
	 * @param params
	 */
	private void checkInvestMoDate(DataRow params) {
		// Reuses the whole plan check, so it also fills row and may set result_mes in params.
		DataRow dataRow = checkInvestPl(params);
		//有生产单说明有生产单数据
		if(params.notExistsOrIsEmpty("mo_code") || dataRow.notExistsOrIsEmpty("mo_code")) {
			return;
		}
		// Different order codes are allowed only when the order returned for the plan is in status
		// 2 or 3; otherwise bs.msg.2577 names both orders.
		if(!params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
			if(2 != dataRow.getInt("mo_stat") && 3 != dataRow.getInt("mo_stat")) {
				String msg = messageHelper.getAsFormat("bs.msg.2577", new Object[] {params.getString("mo_code"),dataRow.getString("mo_code")});
				throw new BusinessException(msg);
			}
		}
	}

	private void checkInvestDataSched(DataRow params) {
		// Loads the schedule as sched_hd; getInvestProgStdCy later reads person_num, pl_code and
		// std_cy from it.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		// With is_skip_data y, the passed pbdate and pl_code must match the schedule. The stored
		// pbdate loses its milliseconds before the comparison, so a passed value that has
		// milliseconds never compares equal.
		if(params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
			if(CoreUtils.truncateMillisecond(dataRow.getDate("pbdate")).compareTo(params.getDate("pbdate")) != 0) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("pbdate")
				});
				throw new BusinessException(msg);
			}
			if(!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("pl_code")
				});
				throw new BusinessException(msg);
			}
		}
		row.setObject("sched_hd", dataRow);
	}

	/**
	 * 校验生产单的工序，工序类型须为5
	 */
	private void checkInvestDataPhase(DataRow params) {
		// Looks up the phase of the loaded order, not the phase_code passed in. Only phase_type 5
		// is accepted, and the row is kept as phase_hd.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_phase");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("phase_code", moHd.getObject("phase_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		if(5 != dataRow.getInt("phase_type")) {
			String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
				params.getString("mo_code"),
				messageHelper.getColumn("phase_type")
			});
			throw new BusinessException(msg);
		}
		row.setObject("phase_hd", dataRow);
	}

	/**
	 * 校验计划单
	 */
	private void checkInvestDataPl(DataRow params) {
		// Reloads the plan with a different check_type from checkInvestPlData and replaces pl_hd;
		// checkInvestMoStat reads max_put_count from this row.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_pl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("pl_code", params.getObject("pl_code"));
		in.setLong("check_type", 4105L);
		DataRow dataRow = checkHelper.checkData(in);
		params.getObject("row", DataRow.class).setObject("pl_hd", dataRow);
	}

	/**
	 * 校验生产单数据；is_skip_data为y时，另校验取消、pos、工序、计划及开始日期与传入值一致
	 */
	private void checkInvestDataMo(DataRow params) {
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataRow dataRow = checkHelper.checkData("bs_mo", in, CoreUtils.bitOr(2049L, BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
		//校验传入数据与单据一致
		if(params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
			if("y".equals(dataRow.getString("is_cancel"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("is_cancel")
				});
				throw new BusinessException(msg);
			}
			if(1 == dataRow.getInt("include_pos")) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("include_pos")
				});
				throw new BusinessException(msg);
			}
			if(!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("phase_code")
				});
				throw new BusinessException(msg);
			}
			// The request row is cleared and reused for a schedule lookup with check_type 1. This
			// lookup is separate from the sched_hd that checkInvestDataSched loads afterwards.
			in.clear();
			in.setString("model_code", "bs_mo_sched");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow dataRow2 = checkHelper.checkData(in);
			if(!StringUtils.equals(params.getString("pl_code"), dataRow2.getString("pl_code"))) {
				String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
					params.getString("mo_code"),
					messageHelper.getColumn("pl_code")
				});
				throw new BusinessException(msg);
			}
			//判断计划日期和生产单计划日期是否一致
			if(params.existsAndNotEmpty("pbdate") && dataRow2.existsAndNotEmpty("pbdate")) {
				// Compared with the stored date truncated to the second, as checkInvestDataSched
				// does, and only when both sides have a pbdate.
				if(!(params.getDate("pbdate").getTime()==CoreUtils.truncateMillisecond(dataRow2.getDate("pbdate")).getTime())) {
					String msg = messageHelper.getAsFormat("bs.msg.2501", new Object[] {
						params.getString("mo_code"),
						messageHelper.getColumn("pbdate")
					});
					throw new BusinessException(msg);
				}
			}
		}
		// mo_hd is the record loaded from bs_mo, not the passed values. Later steps take org_code,
		// prod_code, phase_code and mo_stat from it.
		params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);
	}

	/**
	 * 校验参数
	 */
	private void checkInvestMoParams(DataRow params) {
		// All five keys are required, but pbdate and phase_code are compared with stored data only
		// when is_skip_data is y.
		checkHelper.checkParams(params, new String[]{
				"org_code",
				"pl_code",
				"mo_code",
				"pbdate",
				"phase_code"
		}, 3L);
		if(params.notExists("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}
	
	/**
	 * MES日志
	 */
	private void saveInvestImsLog(DataRow params) {
		// mo_log is the update row written by saveInvestMo, so this step must run after it.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moLog = row.getObject("mo_log", DataRow.class);
		DataRow logParams =new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", moLog);
		logParams.setObject("doc_code", params.getObject("mo_code"));
		masterDaoHelper.insertImsLog(logParams);
	}
	
	/**
	 * 保存单据日志
	 */
	private void saveInvestLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		//------------添加单据日志字段--------------
		BsLogDto bsLogDto = new BsLogDto();
		// log_hd fields go into two sections, bs_mo and bs_mo_prog, and only keys that are present
		// and not empty are copied. Both sections are added whenever log_hd exists, even if
		// nothing is copied into them.
		bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
		bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		if(row.exists("log_hd")) {
			DataRow logHd = row.getObject("log_hd", DataRow.class);
			DataRow otherRowBsMo = bsLogDto.add("bs_mo");
			if(logHd.existsAndNotEmpty("mo_stat")) {
				otherRowBsMo.addAll(logHd, new String[] {"mo_stat","old_mo_stat"});
			}
			DataRow otherRowBsMoProg = bsLogDto.add("bs_mo_prog");
			if(logHd.existsAndNotEmpty("tb_date")) {
				otherRowBsMoProg.addAll(logHd, new String[] {"tb_date"});
			}
			if(logHd.existsAndNotEmpty("tb_user")) {
				otherRowBsMoProg.addAll(logHd, new String[] {"tb_user"});
			}
			if(logHd.existsAndNotEmpty("old_tb_user")) {
				otherRowBsMoProg.addAll(logHd, new String[] {"old_tb_user"});
			}
			if(logHd.existsAndNotEmpty("std_cy")) {
				otherRowBsMoProg.addAll(logHd, new String[] {"std_cy"});
			}
			if(logHd.existsAndNotEmpty("old_std_cy")) {
				otherRowBsMoProg.addAll(logHd, new String[] {"old_std_cy"});
			}
		}
		bsService.insertBsDocLog(bsLogDto);
	}
	
	/**
	 * 更新工单未转出的工序进度wp（bs_mo_prog_wp）的wp_stat及投放信息
	 */
	private void saveInvestProgWp(DataRow params) {
		// Only progress wp rows not yet transferred (tf_code null) are updated: wp_stat becomes 2,
		// and the release user and time are stamped. An order with no such rows updates nothing
		// and raises no error.
		String sql = "update bs_mo_prog_wp set wp_stat=:wp_stat,updated_by =:updated_by,updated_date=:updated_date,\n" + 
				"tb_date=:tb_date,tb_user=:tb_user\n" + 
				" where org_code=:org_code and mo_code=:mo_code and \n" + 
				" tf_code is null ";
		DataRow up = new DataRowImpl();
		up.setObject("wp_stat", 2);
		up.setObject("updated_by", requestHelper.getUser().getUserCode());
		// updated_date and tb_date come from two separate server-time calls, so they can differ
		// slightly.
		up.setObject("updated_date", masterDaoHelper.getServerDateTime());
		up.setObject("tb_user", requestHelper.getUser().getUserCode());
		up.setObject("tb_date", masterDaoHelper.getServerDateTime());
		up.setObject("org_code", params.getObject("org_code"));
		up.setObject("mo_code", params.getObject("mo_code"));
		masterDaoHelper.update(sql, up);
	}
	
	/**
	 * 保存工序进度：全部已转出(tf_code有值)则新增一笔，否则更新未转出的进度
	 */
	private void saveInvestProg(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
		// An order with no progress rows at all aborts the save with bs.msg.2502.
		if(moProgDts.isEmpty()) {
			String msg=messageHelper.getAsFormat("bs.msg.2502",new Object[] {params.getString("mo_code")});
			throw new BusinessException(msg);
		}
		List<DataRowImpl> tfs = moProgDts.stream().filter(b ->b.existsAndNotEmpty("tf_code")).collect(Collectors.toList());
		// Example: if rows seq 1 and 2 both have tf_code, a row with seq 3 is inserted; if seq 2
		// has no tf_code, only seq 2 is updated.
		if(tfs.size() == moProgDts.size()) {
			//添加
			saveInvestProgAdd(params);
		}else {
			//更新
			saveInvestProgUp(params);
		}
	}
	
	/**
	 * 更新未转出工序进度的投放人及投放时间
	 */
	private void saveInvestProgUp(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
		// Each untransferred row is updated with its own key values passed as old_ fields, and its
		// previous tb_user is kept as old_tb_user.
		List<DataRowImpl> tfs = moProgDts.stream().filter(b ->b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
		if(tfs.isEmpty()) {
			return;
		}
		DataTable ups = new DataTable();
		for(DataRowImpl tf : tfs) {
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", tf.getObject("org_code"));
			up.setObject("old_mo_code", tf.getObject("mo_code"));
			up.setObject("old_seq", tf.getObject("seq"));
			up.setObject("old_tb_user", tf.getObject("tb_user"));
			up.setObject("tb_user", requestHelper.getUser().getUserCode());
			up.setObject("tb_date", masterDaoHelper.getServerDateTime());
		}
		if(ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
			DataRow logHd = null;
			if(row.exists("log_hd")) {
				//日志数据
				logHd = row.getObject("log_hd", DataRow.class);
			}else {
				logHd = new DataRowImpl();
			}
			// Only the first updated row's tb_user and tb_date go into the log; every row gets the
			// same user and a server time read in the same loop.
			logHd.addAll(ups.get(0), new String[] {"tb_user","tb_date"});
			row.setObject("log_hd", logHd);
		}
	}

	/**
	 * 以最大seq的工序进度为基础新增一笔工序进度
	 */
	private void saveInvestProgAdd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		//生产单进度表
		DataTable moProgDts = row.getObject("mo_prog_dts", DataTable.class);
		//根据seq排序降序
		List<DataRowImpl> datas = moProgDts.stream().sorted(Comparator.comparing(j -> j.getLong("seq"),Comparator.reverseOrder())).collect(Collectors.toList());
		DataRowImpl dataRow = datas.get(0);
		String plCode = dataRow.getString("pl_code");
		long seq = dataRow.getLong("seq") + 1;
		//标准产能
		BigDecimal stdCy = row.getNumeric("std_cy");
		DataRow in = new DataRowImpl();
		in.setObject("org_code", moHd.getObject("org_code"));
		in.setObject("mo_code", moHd.getObject("mo_code"));
		in.setObject("seq", seq);
		in.setObject("pl_code", plCode);
		in.setObject("tb_date", masterDaoHelper.getServerDateTime());
		in.setObject("tb_user", requestHelper.getUser().getUserCode());
		in.setObject("std_cy", stdCy);
		in.setObject("t_qty", BigDecimal.ZERO);
		in.setObject("top_t_qty", BigDecimal.ZERO);
		in.setObject("bot_t_qty", BigDecimal.ZERO);
		in.setObject("one_t_qty", BigDecimal.ZERO);
		in.setObject("two_t_qty", BigDecimal.ZERO);
		in.setObject("scrap_qty", BigDecimal.ZERO);
		in.setObject("ld_dpart", BigDecimal.ZERO);
		in.setObject("od_t_qty", BigDecimal.ZERO);
		in.setObject("od_top_t_qty", BigDecimal.ZERO);
		in.setObject("od_bot_t_qty", BigDecimal.ZERO);
		in.setObject("od_one_t_qty", BigDecimal.ZERO);
		in.setObject("od_two_t_qty", BigDecimal.ZERO);
		masterDaoHelper.insertTable("bs_mo_prog", in);
		DataRow logHd = null;
		if(row.exists("log_hd")) {
			//日志数据
			logHd = row.getObject("log_hd", DataRow.class);
		}else {
			logHd = new DataRowImpl();
		}
		// Adds tb_date, tb_user and std_cy for the document log to the log_hd left by
		// saveInvestMo.
		logHd.addAll(in, new String[] {
			"tb_date",
			"tb_user",
			"std_cy"
		});
		row.setObject("log_hd", logHd);
	}

	/**
	标准产能
	 */
	private void getInvestProgStdCy(DataRow params) {
		// Needs the mo_hd and sched_hd stored by checkInvestData.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow moSchedHd = row.getObject("sched_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("aorg_code", moHd.getObject("org_code"));
		temp.setObject("aprod_code", moHd.getObject("prod_code"));
		temp.setObject("apl_code", params.getObject("pl_code"));
		temp.setObject("aphase_code", moHd.getObject("phase_code"));
		temp.setInt("abom_side", 0);
		temp.setObject("acy_num", moSchedHd.getObject("person_num"));
		// This second apl_code assignment replaces the plan code passed in with the schedule's
		// pl_code.
		temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
		DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);
		BigDecimal stdCy = moSchedHd.getNumeric("std_cy");
		// The first row of the standard capacity lookup wins; if the lookup returns no rows, the
		// schedule's own std_cy is kept.
		if(stdCyDataTable.isNotEmpty()) {
			stdCy = (stdCyDataTable.get(0).getNumeric("std_cy"));
		}
		row.setNumeric("std_cy", stdCy);
	}

	/**
	 * 保存生产单
	 */
	private void saveInvestMo(DataRow params) {
		// Sets the order's mo_stat to 2. old_org_code and old_mo_code carry the order's org_code
		// and mo_code, and old_mo_stat keeps its previous status.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", moHd.getObject("org_code"));
		up.setObject("old_mo_code", moHd.getObject("mo_code"));
		up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
		up.setObject("mo_stat", 2);
		masterDaoHelper.updateTable("bs_mo", up);
		//设置日志
		row.setObject("mo_log", up);
		//日志字段
		DataRow logHd = null;
		if(row.exists("log_hd")) {
			//日志数据
			logHd = row.getObject("log_hd", DataRow.class);
		}else {
			logHd = new DataRowImpl();
		}
		// old_mo_stat and mo_stat in log_hd feed the bs_mo section of saveInvestLog.
		logHd.addAll(up, new String[] {"old_mo_stat","mo_stat"});
		row.setObject("log_hd", logHd);
	}

	private void setPlResultMesTbDate(DataRow result) {
		// Picks one order from result_mes and copies its columns into result: the one with the
		// latest tb_date, or the first row when none has a tb_date. Example: of orders released at
		// 10:00 and 12:00, the 12:00 order is used.
		if(result.notExistsOrIsEmpty("result_mes")) {
			return;
		}
		DataTable resultMes = result.getObject("result_mes", DataTable.class);
		if(resultMes.isEmpty()) {
			return;
		}
		List<DataRowImpl> mos = resultMes.stream().filter(j -> j.existsAndNotEmpty("tb_date")).collect(Collectors.toList());
		//都没有投放时间时取第一笔
		if(mos.isEmpty()) {
			result.addAll(resultMes.get(0));
			return;
		}
		List<DataRowImpl> datas = mos.stream().sorted(Comparator.comparing(j -> j.getDate("tb_date"),Comparator.reverseOrder())).collect(Collectors.toList());
		result.addAll(datas.get(0));
	}

}
