/*
 * Writes per-device time totals (run, wait, stop, other and total time) to the mes_dev_oee table
 * on the master database, either as a new row or as an update of a row the caller already read.
 * Both public methods take a DataRow of times and, when it carries a mo_code, look up the order's
 * production line through bs_mo, bs_mo_sched and bs_pl and its latest tf_code from bs_mo_tf before
 * writing. The caller chooses insert or update; neither method checks whether a row already
 * exists.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtAsmDevOeeService extends BaseService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private SmtAsmCommonService smtAsmCommonService;
	
	@Autowired
	protected UuidHelper uuidHelper;

	/**
	 * 生成设备stt
	 * 
	 * @param diffTimeParam
	 */
	@MasterTransactional
	public void insertMesDevOee(DataRow diffTimeParam) {
		DataRow insertRow = DataRowImpl.create();
		// A new uuid becomes oee_id, the key that updateMesDevOee later takes from the stored row.
		insertRow.setObject("oee_id", uuidHelper.next());

		if (diffTimeParam.existsAndNotEmpty("mo_code")) {
			String curMoCode = diffTimeParam.getString("mo_code");

			DataRow moParam = DataRowImpl.create();
			moParam.setString("org_code", diffTimeParam.getString("org_code"));
			moParam.setString("mo_code", curMoCode);
			DataRow moInfo = this.getMoInfo(moParam);
			// Order columns are set only when the order exists; an unknown mo_code still inserts
			// the row, with mo_code, pl_code and tf_code left unset.
			if (moInfo != null) {
				insertRow.setObject("mo_code", curMoCode);
				insertRow.setObject("pl_code", moInfo.getString("pl_code"));
				String tfCode = this.getMoTfCodeOfTfAlready(moParam);
				insertRow.setObject("tf_code", tfCode);
			}
		}
		// org_code and the time columns come from the parameter row, not from the order lookup.
		BsUtils.setColumnCodeAndValueFromRow(insertRow, diffTimeParam, "org_code", "dev_code", "oee_date", "run_time",
				"wait_time", "stop_time", "other_time", "total_time");
		this.masterDaoHelper.insertTable("mes_dev_oee", insertRow);

	}
	
	/**
	 * 更新设备stt
	 * 
	 * @param diffTimeParam
	 */
	@MasterTransactional
	public void updateMesDevOee(DataRow diffTimeParam, DataRow rsDevOee) {
		DataRow updateRow = DataRowImpl.create();
		if (diffTimeParam.existsAndNotEmpty("mo_code")) {
			// Order columns are rewritten only when the incoming mo_code differs from the stored
			// one; a stored A with an incoming A skips the lookup, while a stored null counts as a
			// change.
			if(!diffTimeParam.getString("mo_code").equals(rsDevOee.getString("mo_code"))) {
				String curMoCode = diffTimeParam.getString("mo_code");

				DataRow moParam = DataRowImpl.create();
				// Unlike the insert, org_code comes from the stored row rather than from
				// diffTimeParam.
				moParam.setString("org_code", rsDevOee.getString("org_code"));
				moParam.setString("mo_code", curMoCode);
				DataRow moInfo = this.getMoInfo(moParam);
				if (moInfo != null) {
					updateRow.setObject("mo_code", curMoCode);
					updateRow.setObject("pl_code", moInfo.getString("pl_code"));
					String tfCode = this.getMoTfCodeOfTfAlready(moParam);
					updateRow.setObject("tf_code", tfCode);
					
					// The stored order values go to the same old-column helper used below for the
					// times.
					BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsDevOee, "mo_code","pl_code","tf_code");
				}
			}
			
		}
		
		// The five time columns are copied whether or not the order changed.
		updateRow.setObject("run_time", diffTimeParam.getObject("run_time"));
		updateRow.setObject("wait_time", diffTimeParam.getObject("wait_time"));
		updateRow.setObject("stop_time", diffTimeParam.getObject("stop_time"));
		updateRow.setObject("other_time", diffTimeParam.getObject("other_time"));
		updateRow.setObject("total_time", diffTimeParam.getObject("total_time"));
		
		// updateRow never sets oee_id itself; it appears only here, taken from the stored row
		// among the old-column values.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsDevOee, "oee_id","run_time", "wait_time", "stop_time", "other_time", "total_time");
		
		this.masterDaoHelper.updateTable("mes_dev_oee", updateRow);
	}
	
	

	/**
	 * Left joins keep the order row even when it has no schedule or line, so a non-null moInfo can
	 * still carry a null pl_code; callers read a null result as an unknown order.
	 */
	private DataRow getMoInfo(DataRow moParam) {
		String sql = "select bs_mo.org_code,bs_mo.mo_code, bs_mo_sched.pl_code,bs_pl.pl_name from bs_mo \n"
				+ " left  join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code "
				+ " left join bs_pl on bs_pl.org_code =bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code "
				+ "where bs_mo.org_code =:org_code and bs_mo.mo_code =:mo_code ";
		DataRow moInfo = this.masterDaoHelper.selectOne(sql, moParam);
		return moInfo;
	}

	/**
	 * Takes tf_code from the order's most recently updated bs_mo_tf row, or returns null when the
	 * order has none.
	 */
	private String getMoTfCodeOfTfAlready(DataRow moParam) {
		String tfCode = null;
		String sql = "select a.org_code,a.mo_code, a.tf_code from bs_mo_tf a \n "
				+ "where a.org_code =:org_code and a.mo_code =:mo_code  order by updated_date desc ";
		DataTable dataTable = this.masterDaoHelper.select(sql, moParam);
		if (dataTable.isNotEmpty()) {
			DataRow tfRow = dataTable.get(0);
			tfCode = tfRow.getString("tf_code");
		}
		return tfCode;
	}
}
