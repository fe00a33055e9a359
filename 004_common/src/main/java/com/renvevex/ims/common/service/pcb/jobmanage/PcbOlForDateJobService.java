/*
 * A scheduled job that creates PCB process-inspection sheets for workstation schedule entries.
 * execute lists each distinct combination of org, workstation, frequency, weekday and time that
 * appears on in-progress work-order steps. It passes each combination to pcbOlForDateJob, which
 * checks the server time against the schedule. When the time fits, it builds one sheet with a
 * header, detail items and linked work orders, and saves it through pcbQcHdService.pcbSaveQc. The
 * schedule row itself is reused as the SQL parameter source, after a cut_date key is added to it.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 定时上机产生制程巡检单
 */
public class PcbOlForDateJobService extends BaseService implements Job {

	@Autowired
	private BsService bsService;// bs接口

	@Autowired
	private PcbQcHdService pcbQcHdService;// 制程巡检单接口
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public DataRow execute() {
		DataRow result = DataRowImpl.create();
		// 上机表
		String olSql = "with tem_mo as (\n" + 
				"select p.org_code, p.mo_code, p.ble_mo_tpwp_id\n" + 
				"from bs_mo mo\n" + 
				"inner join bs_mo_pcb p on mo.org_code = p.org_code and mo.mo_code = p.mo_code\n" + 
				"where mo.mo_stat = 2)\n" + 
				"select a.org_code, d.wp_code, c.ol_hz, c.week_day, c.ol_time\n" + 
				"from bs_mo_prog_wp_pcb a\n" + 
				"inner join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.seq = b.seq\n" + 
				"inner join bs_mo_tpwp_pcb c on b.mo_tpwp_id = c.mo_tpwp_id\n" + 
				"inner join bs_mo_tpwp d on b.mo_tpwp_id = d.mo_tpwp_id\n" + 
				"where a.pcb_wp_stat = 2 and c.is_pcb_ol = 'y' and c.ol_hz in (1, 2, 3) \n" + 
				"and exists (select 1 from tem_mo t where t.org_code = b.org_code and t.mo_code = b.mo_code and t.ble_mo_tpwp_id = b.mo_tpwp_id)\n" + 
				"group by a.org_code, d.wp_code, c.ol_hz, c.week_day, c.ol_time";
		DataTable olTable = masterDaoHelper.select(olSql);
		// Each schedule row runs in its own try block, so a failure is logged and recorded in
		// result while the remaining rows are still processed.
		olTable.forEach(olData -> {
			try {
				pcbOlForDateJob(olData);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				checkHelper.addJobException(result, e);
			}
		});
		return result;
	}

	/**
	 * 识别工作站别上机表定时上线触发产生制程巡检单
	 * @param olData 上机数据
	 */
	private void pcbOlForDateJob(DataRow olData) {
		// 获取服务器日期
		Date curDate = this.masterDaoHelper.getServerDateTime();
		Calendar calendar = Calendar.getInstance(); 
		calendar.setTime(curDate); 
		// 每周
		if (olData.getInt("ol_hz") == 2) { 
			// Calendar numbers Sunday as 1 through Saturday as 7; this remaps it to Monday 1
			// through Sunday 7 to match week_day, e.g. Wednesday 4 becomes 3.
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			// 周日
			if (dayOfWeek == Calendar.SUNDAY) {
				// 设为7
				dayOfWeek = 7;
			} else {
				dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			}
			// 当前日期和定时周数不一致则不触发
			if (olData.getInt("week_day") != dayOfWeek) {
				return;
			}
		}
		String year = Integer.toString(DateTimeUtils.getYear(curDate));
		// The month value plus one is left-padded to two digits: %2s yields " 3" and the replace
		// turns it into "03"; day is padded the same way.
		String month = String.format("%2s", DateTimeUtils.getMonth(curDate) + 1).replace(' ', '0');
		String day = String.format("%2s", DateTimeUtils.getDay(curDate)).replace(' ', '0');
		String olTimeString = olData.getString("ol_time");
		// 每月
		if (olData.getInt("ol_hz") == 1) {
			// For frequency 1, ol_time must already hold the day and time ("dd HH:mm") to form
			// yyyy-MM-dd HH:mm; for other frequencies it holds only the time and today's day is
			// inserted.
			olTimeString = year + "-" + month + "-" + olTimeString;
		} else {
			olTimeString = year + "-" + month + "-" + day + " " + olTimeString;
		}
		Date olTime = null;
		try {
			// A malformed ol_time becomes a BusinessException, using message pcb.msg.0223 for
			// frequency 1 and pcb.msg.0224 otherwise; it carries the frequency's display name and
			// the raw time, and execute catches it.
			olTime = DateTimeUtils.parseDate(olTimeString, "yyyy-MM-dd HH:mm");
		} catch (Exception e) {
			if (olData.getInt("ol_hz") == 1) {
				
				throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0223", this.columnMapHelper.getColumnValueName("ol_hz", olData.getInt("ol_hz")), olData.getString("ol_time")));
			} else {
				throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0224", this.columnMapHelper.getColumnValueName("ol_hz", olData.getInt("ol_hz")), olData.getString("ol_time")));
			}
		}
		// 当前时间早于定时时间则不触发
		if (DateTimeUtils.less(curDate, olTime)) {
			return;
		}
		// 时间相差10分钟内才触发,否则不触发
		if (DateTimeUtils.between(olTime, curDate).toMinutes() >= 10) {
			return;
		}
		// 当前日期作为查询当天已产生巡检单的条件
		String curString = DateTimeUtils.format(curDate, "yyyy-MM-dd");
		// cut_date is used by moSql to leave out work orders that already have an inspection sheet
		// of type 6 for this org, workstation and source created on today's date.
		olData.setString("cut_date", curString);
		// 获取制程巡检单号
		DataRow codeParam = new DataRowImpl();
		codeParam.setString("org_code", olData.getString("org_code"));
		codeParam.setString("dn_rule_code", "QC_CL_CODE");
		// A single code from numbering rule QC_CL_CODE is shared by the header, every detail row
		// and every linked work-order row.
		String clCode = bsService.createCode(codeParam);
		
		// 获取当天尚未产生制程巡检单的生产中工单
		String moSql = "with tem_mo as (\n" + 
				"select p.org_code,p.mo_code,p.ble_mo_tpwp_id,mo.prod_code,mo.bom_ver prod_ver,\n" + 
				"p.prod_layer,p.pcs_qty,p.set_qty,p.pnl_qty \n" + 
				"from bs_mo mo \n" + 
				"inner join bs_mo_pcb p on mo.org_code = p.org_code and mo.mo_code = p.mo_code \n" + 
				"where mo.mo_stat = 2),\n" + 
				"tem_cl as (\n" + 
				"select h.org_code,qm.mo_code \n" + 
				"from pcb_qc_hd h \n" + 
				"inner join pcb_qc_mo qm on h.org_code = qm.org_code and h.cl_code = qm.cl_code \n" + 
				"where h.pcb_check_type = 6 and h.org_code=:org_code and h.qc_hd_src=:ol_hz+1\n" + 
				"and h.wp_code=:wp_code and to_char(h.created_date, 'YYYY-MM-DD') =:cut_date ) \n" + 
				"select m.*,d.wp_code \n" + 
				"from bs_mo_prog_wp_pcb a \n" + 
				"inner join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.seq = b.seq \n" + 
				"inner join bs_mo_tpwp_pcb c on b.mo_tpwp_id = c.mo_tpwp_id \n" + 
				"inner join bs_mo_tpwp d on b.mo_tpwp_id = d.mo_tpwp_id \n" + 
				"inner join tem_mo m on m.org_code = b.org_code and m.mo_code = b.mo_code and m.ble_mo_tpwp_id = b.mo_tpwp_id\n" + 
				"where a.pcb_wp_stat = 2 and c.is_pcb_ol = 'y'  and c.ol_hz in (1,2,3) and a.org_code=:org_code \n" + 
				"and d.wp_code=:wp_code and c.ol_hz=:ol_hz\n" + 
				"and c.week_day=:week_day and c.ol_time=:ol_time\n" + 
				"and not exists (select 1 from tem_cl tc where tc.org_code = m.org_code and tc.mo_code = m.mo_code)";
		// The filter h.qc_hd_src = ol_hz + 1 matches the qc_hd_src value the header is given
		// below, so sheets created by this job are the ones that count as already done today.
		DataTable moTable = masterDaoHelper.select(moSql, olData);
		// 无数据则不触发
		if (moTable.isEmpty()) {
			return;
		}
		// Stamps the sheet code on every work-order row so that each row links to the header when
		// it is saved.
		moTable.forEach(moData -> {
			DataRow data = new DataRowImpl();
			moData.setString("cl_code", clCode);
		});
		// 根据工作站检查项目获取巡检项目表
		String prjSql = "select b.spl_prj_code,b.spl_sch_code,b.val_src_type,b.spl_std,b.unit,\n" + 
				"b.check_desc,b.is_ncn,b.is_mo_hold,b.remark \n" + 
				"from pcb_wp_check a \n" + 
				"inner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id \n" + 
				"where a.is_valid = 'y' and a.org_code=:org_code and a.wp_code=:wp_code \n" + 
				"and b.pcb_us_ol='y' and a.prod_layer is null";
		// Only valid workstation check configurations with a null prod_layer are read, and only
		// items flagged pcb_us_ol='y'.
		DataTable prjDatas = masterDaoHelper.select(prjSql, olData);
		// 制程巡检单、明细、关联工单初始化数据
		DataRow dataRow = new DataRowImpl();
		DataRow hdRow = new DataRowImpl();
		hdRow.setObject("org_code", olData.getObject("org_code"));
		hdRow.setString("cl_code", clCode);
		hdRow.setObject("wp_code", olData.getObject("wp_code"));
		// The header source is the frequency plus one, e.g. frequency 2 gives source 3.
		hdRow.setObject("qc_hd_src", olData.getInt("ol_hz") + 1);
		hdRow.setObject("pcb_check_type", 6);
		dataRow.setObject("apcb_qc_hd", hdRow);
		// 巡检明细数据
		DataTable prjs = new DataTable();
		long seq = 1;
		// Detail rows are numbered from 1 in query order.
		for (DataRowImpl prj : prjDatas.getRows()) {
			prj.setObject("org_code", olData.getObject("org_code"));
			prj.setObject("cl_code", clCode);
			prj.setObject("seq", seq++);
			prjs.add(prj);
		}
		dataRow.setObject("apcb_qc_prj", prjs);
		// 巡检关联工单
		dataRow.setObject("apcb_qc_mo", moTable);
		// 保存制程巡检单
		pcbQcHdService.pcbSaveQc(dataRow);
	}
}
