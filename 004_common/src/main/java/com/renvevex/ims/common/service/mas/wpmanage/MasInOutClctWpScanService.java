/*
 * Backs an input/output data-collection workstation. scanLb is the page entry: disHtml first
 * rejects a missing batch-exec code or an already-scanned batch, then, depending on the scan phase
 * (begin or end) and submit_bat_execs, either only validates through checkLb or runs submitLb,
 * which validates and then submits through the shared submit service. checkLb wraps the shared
 * check, and for start-of-workstation scans it refuses batches already finished at this process
 * step and marks each batch and its grouped batches with final_rs 99. The query methods read the
 * submitted batches of a work order, and either material point strings or log data selected by a
 * numeric type.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 输出数据收集工作枱
 */
@Service
public class MasInOutClctWpScanService extends BaseService {

	@Autowired(required = true)
	private MasLbScanCheckService masLbScanCheckService;
	@Autowired(required = true)
	private MasLbScanSubmitService masLbScanSubmitService;
	@Autowired(required = true)
	private MasLbScanCommonService masLbScanCommonService;

	/**
	 * 批次扫描校验
	 */
	public DataRow checkLb(DataRow mesWpContext) {

		mesWpContext = masLbScanCheckService.check(mesWpContext);
		
		// cur_lbs and wp_info are read only when the check result flags a start scan with
		// is_start_lbwp 'y'; otherwise the context comes back exactly as the check produced it.
		if(mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
			DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
			DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
			for(DataRow curLb:curLbs.getRows()) {
				// A finished batch aborts the whole scan with a BusinessException, and batches
				// earlier in the loop keep the final_rs 99 already set on them in memory.
				checkHasFristScan(curLb, wpInfo);
				curLb.setInt("final_rs", 99);
				if(curLb.existsAndNotEmpty("grp_other_lbs")){
					@SuppressWarnings("unchecked")
					List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
					for(DataRow lbGrp : lbsGrpList) {
						checkHasFristScan(lbGrp, wpInfo);
						lbGrp.setInt("final_rs", 99);
					}
				}
			}
		}
		
		return mesWpContext;
	}

	/**
	 * 批次扫描接口(批次扫描处理)
	 * 
	 * @param params 作为中转参数
	 * @return 作为返回值
	 */
	public DataRow scanLb(DataRow params) {
		disHtml(params);
		return params;
	}

	/**
	 * 批次扫描接口(批次扫描业务处理)
	 * @param mesWpContext 作为中转参数
	 * @return 作为返回值
	 */
	public DataRow submitLb(DataRow mesWpContext) {
		//校验
		checkLb(mesWpContext);
		return masLbScanSubmitService.submit(mesWpContext);
	}

	/**
	 * 工单已提交列表
	 * 
	 * @param params 作为中转参数
	 * @return 作为返回值
	 */
	public DataTable queryInOutClctDatas(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "mo_code",
				"wp_code" },  3L);

		// Although bs_mo_tpwp is left-joined, the b.wp_code condition drops any batch whose
		// mo_tpwp_id has no matching process row.
		String sql = "select a.*,v.created_name,c.dev_name,d.wu_name from mes_mo_lb a\n" + 
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" + 
				"left join vi_created_name v on a.created_by = v.user_code\n" + 
				"left join bs_dev c on c.org_code = a.org_code and a.dev_code = c.dev_code \n" + 
				"left join bs_wu d on d.org_code = a.org_code and d.wu_code = a.wu_code \n" + 
				"where a.wp_rs = 99 and a.lbwp_pbdate is not null\n" + 
				"and a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";

		return masterDaoHelper.select(sql, params);
	}

	/**
	 * 查询批次领出数据
	 * 
	 * @param params 作为中转参数
	 * @return 作为返回值
	 */
	public DataRow queryInOutDatas(DataRow params) {
		checkInOutDatas(params);
		
		// Type 1 fills point_strs and type 2 fills result_log_2; any other value passes the
		// parameter check and returns params unchanged.
		switch(params.getInt("type")) {
		case 1:
			// 根据mo_code 查询sage对应信息
			queryPointStr(params);
			break;
		case 2:
			// 领出log2
			DataTable results = masLbScanCommonService.getMesInOutMoLbwpData(params);
			params.setObject("result_log_2",results);
			break;
		}
		
		return params;
	}

	/**
	 * Throws mes.msg.0030 with the batch code when the batch already sits on this workstation's
	 * mo_tpwp_id, has an lbwp_pbdate and has wp_rs 99. A missing or empty wp_rs counts as 99, so
	 * wp_rs 0 with the same id and a date does not throw.
	 */
	private void checkHasFristScan(DataRow curLb, DataRow wpInfo) {
		int wpRs = 99;
		if(curLb.existsAndNotEmpty("wp_rs")) {
			wpRs = curLb.getInt("wp_rs");
		};
		
		if(curLb.existsAndNotEmpty("mo_tpwp_id")
				&& curLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))
				&& curLb.existsAndNotEmpty("lbwp_pbdate")
				&& wpRs == 99
				) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0030", new Object[] { curLb.getString("lb_code") }));
		}
	}

	private void disHtml(final DataRow params) {
		// 处理组件是否为空
		disHtmlTmpLbGrp(params);
		// 处理多批次是否存在
		disHtmlLbExists(params);
		// 需查验
		if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
			// Without wp_code or mo_code nothing is submitted, and only validation runs, whatever
			// the scan phase.
			checkLb(params);

		} else {
			// An end scan with submit_bat_execs 2 neither checks nor submits, so params return
			// carrying only what the two guard methods let through.
			if ("scan_end_lb_code".equals(params.getString("scan"))
					&& 2 == params.getInt("submit_bat_execs")) {
				/*
				 * 结束扫描且 submit_bat_execs 为 2 时不做处理
				 */
			} else {
				/*
				 * 执行校验逻辑 wp_rs = 0 force save
				 */
				if ("scan_begin_lb_code".equals(params.getString("scan"))) {
					// On a begin scan, submit_bat_execs 2 only validates and sets
					// is_begin_check_lb; any other value submits at once and sets
					// is_begin_submit_lb.
					if (2 == params.getInt("submit_bat_execs")) {
						checkLb(params);
						params.setObject("is_begin_check_lb", "y");
					} else {
						submitLb(params);
						// after submit, has been into lbwp table;
						params.setObject("is_begin_submit_lb", "y");
					}
				}
				if ("scan_end_lb_code".equals(params.getString("scan"))) {
					boolean flag1 = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code");
					// An end scan with wp_rs 0 is only validated, not submitted, and any
					// is_wp_rs_ng value rejects the scan with mes.msg.1198 before either can
					// happen.
					boolean flag2 = 0 == params.getInt("wp_rs");
					if (params.existsAndNotEmpty("is_wp_rs_ng")) {
						throw new BusinessException(messageHelper.get("mes.msg.1198"));
					} else if (!flag1 && !flag2) {
						submitLb(params);
						// after submit, has been into lbwp table;
						params.setString("is_begin_submit_lb", "y");
					} else {
						checkLb(params);
					}
				}

			}
		}

	}

	private void disHtmlLbExists(final DataRow params) {
		// A missing is_exists passes, and so does any value other than 'y'; 'y' raises the exists
		// message built from current_lb_code under the lb_code column.
		if (params.notExistsOrIsEmpty("is_exists")) {
			return;
		} else {
			if ("y".equals(params.getString("is_exists"))) {
				DataRow temp = new DataRowImpl();
				temp.setObject("lb_code", params.getObject("current_lb_code"));
				String msg = messageHelper.getAsFormat("common.record.multi.column.exists",
						new Object[] { checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"}) });
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * 当组件参数为空时进行警告
	 * 
	 * @param params
	 */
	private void disHtmlTmpLbGrp(final DataRow params) {
		// The batch-exec code is demanded only when submit_bat_execs is set and not 1,
		// is_cre_bat_exec_code is present and not 'y', and bat_exec_code is empty. For example,
		// submit_bat_execs 2, is_cre_bat_exec_code 'n' and no bat_exec_code throws
		// common.detail.not.empty.
		if (params.notExistsOrIsEmpty("submit_bat_execs") || 1 == params.getInt("submit_bat_execs")) {
			return;
		} else {
			if (params.notExistsOrIsEmpty("is_cre_bat_exec_code")) {
				return;
			} else {
				if ("y".equals(params.getString("is_cre_bat_exec_code"))) {
					return;
				} else {
					if (params.notExistsOrIsEmpty("bat_exec_code")) {
						String msg = messageHelper.getAsFormat("common.detail.not.empty",
								new Object[] { messageHelper.get("bs.msg.2523") });
						throw new BusinessException(msg);
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * 根据mo_code 查询sage对应信息 方法
	 * 
	 * @param params
	 *            作为中转参数
	 */
	private void queryPointStr(DataRow params) {
		String sql = "select a.*,b.mtrl_name  from bs_mn_mtrl a\n" + "left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"
				+ "where a.org_code =:org_code and a.mn_code =:mn_code and a.point_str is not null  ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		// The work order code is bound as mn_code, so the material rows are looked up by mo_code.
		temp.setObject("mn_code", params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		if(dts.isEmpty()) {
			// When the query finds no rows, point_strs is never set on params; otherwise the table
			// is attached first and then filled in place.
			return;
		}
		// pointStrList holds the distinct values seen so far, so each point string gets a single
		// row with a fresh global_id; for example, rows 'A,B' and 'B' yield only the rows A and B.
		List<String> pointStrList = new ArrayList<>();
		DataTable points = new DataTable();
		params.setObject("point_strs", points);
		dts.forEach(b -> {
			//判断物料怎么处理 
			String srcPoint = b.getString("point_str");
			if(srcPoint.contains(",")) {
				String[] split = srcPoint.split(",");
				for(int i = 0; i < split.length; i++) {
					if(!pointStrList.contains(split[i])) {
						pointStrList.add(split[i]);
						DataRowImpl t = new DataRowImpl();
						t.setObject("global_id", uuidHelper.next());
						t.setObject("point_str", split[i]);
						points.add(t);
					}
				}
			}else {
				if(!pointStrList.contains(b.getString("point_str"))) {
					pointStrList.add(b.getString("point_str"));
					DataRowImpl t = new DataRowImpl();
					t.addAll(b, new String[] {"point_str"});
					t.setObject("global_id", uuidHelper.next());
					points.add(t);
				}
				
			}
			
		});
		
	}
	
	private void checkInOutDatas(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code",
				"type" },  3L);
	}
}
