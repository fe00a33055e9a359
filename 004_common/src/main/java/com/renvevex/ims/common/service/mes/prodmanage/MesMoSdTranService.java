/*
 * Moves a work order on to its next processes, either internally through the smart-transfer common
 * service or externally per unfinished process through the smart-transfer service, and offers
 * matching check-only and lookup entry points. Every entry point works on one params row:
 * ckMoTfStatCache creates a nested row under row holding a start time, and ckMoTfStatMo stores the
 * checked order header there as mo_hd, which the later steps read, so the parameter, cache and
 * status checks must run before any transfer step. The header's cal_res_type picks the transfers:
 * 1 skips the external one, 2 skips the internal one, and any other value runs both. Results and
 * collected messages are written back into params for the caller.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单转序
 */
public class MesMoSdTranService extends BaseService
{

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private MesSmartTranService mesSmartTranService;
	@Autowired
	private MesSmartTranCommonService mesSmartTranCommonService;

	/**
	 * 检查工单是否可以转序
	 *
	 * @param params
	 */
	public void checkMoTfStat(DataRow params)
	{
		// 检查参数
		ckMoTfStatParams(params);

		// 检查缓存
		ckMoTfStatCache(params);

		// 检查状态
		ckMoTfStatMo(params);

		// 检查锁定
		ckMoTfStatLock(params);
	}

	/**
	 * 进行工序的转序操作:外转和内转
	 *
	 * @param params
	 */
	public void moTf(DataRow params)
	{
		// 检查参数
		ckMoTfStatParams(params);

		// 检查缓存
		ckMoTfStatCache(params);

		// 检查状态
		ckMoTfStatMo(params);

		// 内转
		moTfPl(params);
		// 外转
		moTfWu(params);
	}

	/**
	 * 检查工单状态及锁定
	 *
	 * @param params
	 */
	public void checkBreMo(DataRow params)
	{
		// 检查参数
		checkBreMoParams(params);
		// 检查数据
		checkBreMoData(params);
	}

	/**
	 * Validates org and mo codes, then loads the order's license-plate rows into params as
	 * lpn_dts.
	 */
	public void queryMnLpn(DataRow params)
	{
		queryMnLpnParams(params);
		queryMnLpnData(params);

	}


	/**
	 * Dry run of moTf: same checks, but the check methods replace the transfers, and external
	 * per-process failures are gathered in msg_list instead of being thrown.
	 */
	public void checkMoTfWus(DataRow params)
	{
		// 检查参数
		ckMoTfStatParams(params);

		// 检查缓存
		ckMoTfStatCache(params);

		// 检查状态
		ckMoTfStatMo(params);

		// 内转
		checkMoTfPl(params);
		// 外转
		checkMoTfWu(params);
	}

	/**
	 * Needs mo_hd already cached by ckMoTfStatMo; an order with no tf_lock_date passes at once.
	 */
	private void ckMoTfStatLock(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 3分钟内被锁定则不允许操作
		if (moHd.existsAndNotEmpty("tf_lock_date"))
		{
			Date serverDateTime = masterDaoHelper.getServerDateTime();
			Date tfLockDate = moHd.getDate("tf_lock_date");
			long currTime = serverDateTime.getTime() - tfLockDate.getTime();
			// The lock window is 3 minutes, 180000 ms, measured against database server time; a
			// lock set 120000 ms ago throws mes.msg.0319, while one set 200000 ms ago passes.
			if (currTime < (1000 * 60 * 3))
			{
				String msg = messageHelper.getAsFormat("mes.msg.0319", new Object[]{moHd.getObject("mo_code")});
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * Loads the order header through checkHelper.checkData with check type 6185 and the single
	 * value 5 under _stat_values_in_mo_stat, caches the returned row as mo_hd and copies its
	 * cal_res_type into params. Relies on ckMoTfStatCache having created the nested row.
	 */
	private void ckMoTfStatMo(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("_stat_values_in_mo_stat", Collections.singletonList(5));
		in.setLong("check_type", 6185L);

		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd", dataRow);
		params.setObject("cal_res_type", dataRow.getObject("cal_res_type"));

	}

	/**
	 * Creates the nested cache row on first use and fixes its s_time once: a caller-given s_time
	 * wins, otherwise the current JVM time; later calls keep the value already stored.
	 */
	private void ckMoTfStatCache(DataRow params)
	{
		if (params.notExists("row"))
		{
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}

		DataRow row = params.getObject("row", DataRow.class);

		if (row.notExists("s_time"))
		{
			if (params.existsAndNotEmpty("s_time"))
			{
				row.setDate("s_time", params.getDate("s_time"));
			}
			else
			{
				row.setDate("s_time", new Date());
			}
		}
	}

	private void ckMoTfStatParams(DataRow params)
	{
		checkHelper.checkParams(params, new String[]
		{ "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type" }, 3L);
	}

	/**
	 * 外转
	 */
	private void moTfWu(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		// Value 1 skips the external transfer and moTfPl skips on 2, so with 1 only the internal
		// transfer runs, with 2 only this one, and with any other value both.
		if (calResType == 1)
		{
			// 非离散
			return;
		}
		// 每个工序取最新的进度记录，筛选出未完成的作业
		String sql = "select distinct wp_code from (\n"
			+ "select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id order by b.mo_tpwp_id ,b.seq desc) rw\n"
			+ "from bs_mo a \n"
			+ "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
			+ "	inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
			+ "where a.org_code=:org_code and a.mo_code=:fm and c.is_ngdeal_wp='n' \n"
			+ "and c.is_rnd_wp_type=1 ) x where rw=1 and wp_stat<>4";
		// The query numbers each route process's progress records by seq descending, keeps only
		// the newest one (rw=1), drops those whose latest wp_stat is 4, and returns distinct
		// wp_code values of this order's is_ngdeal_wp 'n', is_rnd_wp_type 1 processes; fm binds
		// the order code.
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("fm", params.getObject("mo_code"));

		DataTable dts = masterDaoHelper.select(sql, temp);// 查询工单未完成的作业
		// With no such process there is nothing to move, so the order is rejected with
		// mes.msg.0290.
		if (dts.isEmpty())
		{
			String msg = messageHelper.getAsFormat("mes.msg.0290", new Object[]{params.getObject("mo_code")});
			throw new BusinessException(msg);
		}

		row.setObject("wps", dts);// 添加工单下面可用的作业
		moTfWuResult(params);
	}

	/**
	 * Transfers each process in wps on its own: a failure is logged and counted but does not stop
	 * the loop, so some processes can be saved while others fail. The same params row is reused,
	 * with wp_code overwritten on each pass.
	 */
	private void moTfWuResult(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataTable tables = row.getObject("wps", DataTable.class);

		int success = 0;// 成功计数
		int unSuccess = 0;// 失败计数

		params.setObject("result", "ok");
		params.setInt("total", tables.size());// 待处理总数
		DataRow par = new DataRowImpl();
		par.setObject("user_code", requestHelper.getUser().getUserCode());
		par.setObject("org_code", requestHelper.getUser().getOrgCode());
		par.setDate("user_date", masterDaoHelper.getServerDateTime());

		StringBuilder errMsg = new StringBuilder();

		for (int i = 0; i < tables.size(); i++)
		{
			try
			{
				String wpCode = tables.get(i).getString("wp_code");
				params.setObject("wp_code", wpCode);
				params.setObject("fns_mo_flg", "y");

				this.mesSmartTranService.saveMo(params);

				this.mesSmartTranService.upSmartTranTfCom(params);
				success++;
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
				unSuccess++;
				// 最多记录3条错误信息
				if (unSuccess <= 3)
				{
					// Only the first three failure texts are kept; with 5 processes and 4 failures
					// the message shows 3 errors joined by newlines while total_error_count is 4.
					if (errMsg.length() > 0)
					{
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}
			}
		}
		String message = "";
		// Full success uses mes.msg.2216, any failure mes.msg.2217 plus the kept error text; both
		// are formatted with the mes.msg.2218 label, the total, the success count and the failure
		// count.
		if (unSuccess == 0)
		{
			message = messageHelper.getAsFormat("mes.msg.2216", new Object[]{messageHelper.get("mes.msg.2218"),
				tables.size(), success, unSuccess});
		}
		else
		{
			message = messageHelper.getAsFormat("mes.msg.2217", new Object[]{messageHelper.get("mes.msg.2218"),
				tables.size(), success, unSuccess}) + "\n" + errMsg;
		}

		// 返回结果信息
		{
			// Written back into params so the caller reads the counts and the message from the row
			// it passed in.
			params.setObject("result_message", message);
			params.setInt("total_count", tables.size());
			params.setInt("total_success_count", success);
			params.setInt("total_error_count", unSuccess);
		}

	}

	/**
	 * 内转
	 */
	private void moTfPl(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		// Skips on cal_res_type 2; otherwise sets fns_mo_flg and hands the whole params row to
		// disSmartTranTf.
		if (calResType == 2)
		{
			// 非连续
			return;
		}

		params.setObject("fns_mo_flg", "y");

		this.mesSmartTranCommonService.disSmartTranTf(params);
	}

	private void queryMnLpnData(DataRow params)
	{
		// Joins the order to license plates whose mn_code equals the order code and to material
		// master data, keeping only lpn_mp_stat 1; the result, which may be empty, goes to
		// lpn_dts.
		String sql = "select a.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n"
			+ "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n"
			+ "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date \n"
			+ "from bs_mo a \n"
			+ "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"
			+ "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"
			+ "where a.org_code=:org_code and a.mo_code=:mo_code \n"
			+ "and b.lpn_mp_stat=1";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));

		DataTable dts = masterDaoHelper.select(sql, temp);
		params.setObject("lpn_dts", dts);
	}

	private void queryMnLpnParams(DataRow params)
	{
		checkHelper.checkParams(params, new String[]
		{ "org_code", "mo_code" }, 3L);
	}

	/**
	 * Checks status 5 directly on the row checkData returns for check type 6145, failing with
	 * checkHelper's not-operable message, then applies the same three-minute lock window as
	 * ckMoTfStatLock.
	 */
	private void checkBreMoData(DataRow params)
	{
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 6145L);

		DataRow dataRow = checkHelper.checkData(in);
		if (5 != dataRow.getInt("mo_stat"))
		{
			String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat");
			throw new BusinessException(msg);
		}
		// 3分钟内被锁定则不允许操作
		if(dataRow.existsAndNotEmpty("tf_lock_date")) {
			Date serverDateTime = masterDaoHelper.getServerDateTime();
			Date tfLockDate = dataRow.getDate("tf_lock_date");
			long currTime = serverDateTime.getTime() - tfLockDate.getTime();
			if(currTime < (1000 * 60 * 3)) {
				String msg = messageHelper.getAsFormat("mes.msg.0319", new Object[]{dataRow.getObject("mo_code")});
				throw new BusinessException(msg);
			}
		}

	}

	private void checkBreMoParams(DataRow params)
	{
		checkHelper.checkParams(params, new String[]
		{ "org_code", "mo_code" }, 3L);
	}

	/**
	 * Runs the same process query as moTfWu, but each process is only checked; exceptions go to
	 * msg_list, so every process gets checked even after one fails.
	 */
	private void checkMoTfWu(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		if (calResType == 1)
		{
			// 非离散
			return;
		}
		// 每个工序取最新的进度记录，筛选出未完成的作业
		String sql = "select distinct wp_code from (\n"
			+ "select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id order by b.mo_tpwp_id ,b.seq desc) rw\n"
			+ "from bs_mo a \n"
			+ "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
			+ "	inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
			+ "where a.org_code=:org_code and a.mo_code=:fm and c.is_ngdeal_wp='n' \n"
			+ "and c.is_rnd_wp_type=1 ) x where rw=1 and wp_stat<>4";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("fm", params.getObject("mo_code"));

		DataTable dts = masterDaoHelper.select(sql, temp);// 查询工单未完成的作业
		if (dts.isEmpty())
		{
			String msg = messageHelper.getAsFormat("mes.msg.0290", new Object[]{params.getObject("mo_code")});
			throw new BusinessException(msg);
		}

		row.setObject("wps", dts);// 添加工单下面可用的作业

		// 验证转序
		DataTable wps = row.getObject("wps", DataTable.class);
		for (int i = 0; i < wps.size(); i++)
		{
			try
			{
				if (params.existsAndNotEmpty("end"))
				{
					// end is cleared before each process, so the check for this process starts
					// without an end left by an earlier one.
					params.remove("end");
				}
				String wpCode = wps.get(i).getString("wp_code");
				params.setObject("wp_code", wpCode);
				this.mesSmartTranService.checkSmartTranTf(params);
				// 有物料提示时记录物料信息
				if (params.existsAndNotEmpty("end_tips") && "y".equals(params.getString("end_tips")))
				{
					// When the check sets end_tips to y, its material_data is tagged with this
					// wp_code and queued; end_tips is then removed, so the next process is judged
					// on its own.
					addMaterialMsg(params, params.getObject("material_data", DataTable.class));
					params.remove("end_tips");
				}
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
				addSdTranMsg(params, e.getMessage());
			}
		}
	}

	/**
	 * Writes the current wp_code into every row of the passed table itself, then appends the table
	 * to material_list, creating the list on first use.
	 */
	private void addMaterialMsg(DataRow params, DataTable material)
	{
		material.forEach(b -> {
			b.setObject("wp_code", params.getObject("wp_code"));
		});
		if (params.exists("material_list"))
		{
			@SuppressWarnings("unchecked")
			List<DataTable> msgList = (List<DataTable>) params.getObject("material_list", List.class);
			msgList.add(material);
			params.setObject("material_list", msgList);
		}
		else
		{
			List<DataTable> msgList = new ArrayList<>();
			msgList.add(material);
			params.setObject("material_list", msgList);
		}
	}

	/**
	 * Appends msg to msg_list, creating the list on the first call; repeated texts are kept.
	 */
	private void addSdTranMsg(DataRow params, String msg)
	{
		if (params.exists("msg_list"))
		{
			@SuppressWarnings("unchecked")
			List<String> msgList = (List<String>) params.getObject("msg_list", List.class);
			msgList.add(msg);
			params.setObject("msg_list", msgList);
		}
		else
		{
			List<String> msgList = new ArrayList<>();
			msgList.add(msg);
			params.setObject("msg_list", msgList);
		}
	}

	/**
	 * 内转
	 */
	private void checkMoTfPl(DataRow params)
	{
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		// Skips on cal_res_type 2, otherwise runs checkSmartTranTf; unlike checkMoTfWu, an
		// exception here is not caught and ends checkMoTfWus.
		if (calResType == 2)
		{
			// 非连续
			return;
		}

		this.mesSmartTranService.checkSmartTranTf(params);

		if (params.exists("end_tips"))
		{
			return;
		}
	}

}
