/*
 * A scheduled job that creates physical-chemical test sheets from valid test configurations whose
 * sample type is 4. For each configuration, execute reads its full header row and its item rows by
 * check_code and org_code. The configuration's phy_check_type then decides what is looked up. For
 * type 2, each production cycle of a product version that has an order in status 1 or 2 and no
 * sheet yet for this check_code gets a sheet. That sheet is saved through
 * pcbPhyHdService.pcbSavePhy. The parameter rows params and phyPrjParams are shared across
 * iterations, and their keys are overwritten for each configuration.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.qcothermanage.PcbPhyHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 定期产生客制化理化测试单
 */
public class PcbPhyForCustomJobService extends BaseService implements Job {

	@Autowired
	private BsService bsService;// bs接口

	@Autowired
	private PcbPhyHdService pcbPhyHdService;// 理化测试接口

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public DataRow execute() {
		DataRow result = DataRowImpl.create();
		// Full configuration row used as the sheet header, selected by check_code and org_code.
		String phyCheckSql = "select global_id, org_code, check_code, exam_name, phy_check_type, wp_code, phy_sample_type,\n" + 
				"week_day, phy_sample_time, is_valid, remark, created_by, created_date, updated_by, updated_date\n" + 
				"from pcb_phy_check\n" + 
				"where check_code = :check_code  and org_code  = :org_code ";
		// Item rows of the configuration, becoming the sheet's detail lines.
		String phyPrjSql ="select global_id, org_code, check_code, seq, spl_prj_code, spl_sch_code, \n" + 
				"val_src_type, spl_std, unit, check_desc, is_ncn, is_hold, remark, created_by, created_date, updated_by, updated_date\n" + 
				"from pcb_phy_check_prj\n" + 
				"where check_code = :check_code  and org_code  = :org_code ";
		// 理化测试单必填信息
		String phyChkSql = "select org_code,check_code,phy_check_type,wp_code,phy_sample_type,week_day,phy_sample_time \n" + 
				"from pcb_phy_check \n" + 
				"where phy_sample_type in (4) and is_valid = 'y'";
		DataTable phyChkDatas = masterDaoHelper.select(phyChkSql);
		// With no matching configuration, the job returns an empty result without running any
		// further query.
		if (phyChkDatas.isEmpty()) {
			return result;
		}
		// 理化测试单维护方式=1：生产中工单
		String prodMoSql = "select a.mo_code,a.pcs_qty,c.wp_code \n" + 
				"from bs_mo_pcb a \n" + 
				"inner join bs_mo b on b.org_code = a.org_code and b.mo_code = a.mo_code \n" + 
				"inner join bs_mo_tpwp c on c.mo_tpwp_id =a.ble_mo_tpwp_id \n" + 
				"where a.org_code =:org_code and b.mo_stat in (1,2) AND c.wp_code =:wp_code \n" + 
				"and not exists (select 1 from pcb_phy_hd p where p.org_code = a.org_code and p.mo_code = a.mo_code and p.check_code =:check_code)";
		// Shared parameter row for the work-order and cycle queries; check_code and org_code are
		// reset for each configuration, and wp_code is set only for type 1.
		DataRow params = new DataRowImpl();
		// 理化测试单维护方式=2：生产中料号
		String prodCycleSql = "select a.prod_code,a.prod_ver,a.cycle_code \n" + 
				"from pcb_cycle a \n" + 
				"where a.org_code =:org_code \n" + 
				"and exists (select 1 from bs_mo_pcb b inner join bs_mo c on b.org_code = c.org_code and b.mo_code = c.mo_code where c.mo_stat in (1,2) and a.prod_code = c.prod_code and a.prod_ver = c.bom_ver and a.cycle_code = b.cycle_code) \n" + 
				"and not exists (select 1 from pcb_phy_hd p where p.org_code = a.org_code and p.prod_code = a.prod_code and p.prod_ver = a.prod_ver and p.cycle_code = a.cycle_code and p.check_code =:check_code)";
		DataRow phyPrjParams = new DataRowImpl();
		phyChkDatas.forEach(phyChkRow -> {
			// Each configuration runs in its own try block, so one that fails is logged and added
			// to result while later configurations are still processed.
			try {
				if (phyChkRow.getInt("phy_sample_type") == 4) {
					phyPrjParams.setObject("check_code", phyChkRow.getObject("check_code"));
					phyPrjParams.setObject("org_code", phyChkRow.getObject("org_code"));
					// 理化单头数据
					DataRow phyHdDatas = this.masterDaoHelper.select(phyCheckSql, phyPrjParams).get(0);
					// 理化单明细数据
					DataTable phyPrjDatas = this.masterDaoHelper.select(phyPrjSql,phyPrjParams);
					params.setObject("check_code", phyChkRow.getObject("check_code"));
					params.setObject("org_code", phyChkRow.getObject("org_code"));
					//理化测试单维护方式=1：生产中工单
					if (phyChkRow.getInt("phy_check_type") == 1) {
						params.setObject("wp_code", phyChkRow.getObject("wp_code"));
						DataTable prodMoDatas = this.masterDaoHelper.select(prodMoSql, params);
					}
					//理化测试单维护方式=2：生产中料号
					else if (phyChkRow.getInt("phy_check_type") == 2) {
						// The not-exists clause excludes cycles that already have a sheet for this
						// check_code, so a rerun does not create a second sheet for the same
						// product, version and cycle.
						DataTable prodCycleDatas = this.masterDaoHelper.select(prodCycleSql, params);
						if (prodCycleDatas.isNotEmpty()) {
							// The same header row is changed in place before each save, so each
							// saved sheet carries the current cycle's prod_code, prod_ver and
							// cycle_code.
							prodCycleDatas.forEach(prodCycleRow -> {
								if (prodCycleRow.exists("mo_code")) {
									phyHdDatas.setObject("mo_code", prodCycleRow.getObject("mo_code"));
								}
								if (prodCycleRow.exists("pcs_qty")) {
									phyHdDatas.setObject("pcs_qty", prodCycleRow.getObject("pcs_qty"));
								}
								if (prodCycleRow.exists("prod_code")) {
									phyHdDatas.setObject("prod_code", prodCycleRow.getObject("prod_code"));
								}
								if (prodCycleRow.exists("prod_ver")) {
									phyHdDatas.setObject("prod_ver", prodCycleRow.getObject("prod_ver"));
								}
								if (prodCycleRow.exists("cycle_code")) {
									phyHdDatas.setObject("cycle_code", prodCycleRow.getObject("cycle_code"));
								}
								DataRow monthParams = new DataRowImpl();
								// The header and items are passed to pcbSavePhy under the keys
								// apcb_phy_check and apcb_phy_check_dt.
								monthParams.setObject("apcb_phy_check", phyHdDatas);
								monthParams.setObject("apcb_phy_check_dt", phyPrjDatas);
								// 保存理化测试单
								this.pcbPhyHdService.pcbSavePhy(monthParams);
							});
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				checkHelper.addJobException(result, e);
			}
		});

		return result;
	}
}
