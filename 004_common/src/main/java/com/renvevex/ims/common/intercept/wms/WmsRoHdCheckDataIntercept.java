/*
 * Validates a header row of wms_ro_hd against the bits set in the check_type mask passed in
 * params. After the base-class check, it defaults ro_audit_stat and applies the status bit and the
 * audit bit independently. It then handles at most one of the bits 512, 2048, 4096 and 8192,
 * tested in that order. Each of those branches first runs one SQL query that states when the
 * operation is allowed and returns on a hit; otherwise it narrows down the cause with further
 * lookups and always ends in a BusinessException.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoHdCheckDataIntercept extends AbstractCheckDataIntercept {

	/**
	 * Runs the existence checks through hasData and the one aggregate lookup through selectOne.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	
	/**
	 * Formats the wms.msg messages, with the order code as the usual argument.
	 */
	@Autowired
	private MessageHelper messageHelper;
	
	/**
	 * Builds the "status does not allow this" message from ro_code and the named status column.
	 */
	@Autowired
	private CheckHelper checkHelper;
	
	/**
	 * Reads per-organisation, per-order-type parameters such as ro0002 and ro0017 as ints.
	 */
	@Autowired
	private WmsRoTypePrmService wmsRoTypePrmService; 

	/**
	 * Returned as the model code; it matches the header table queried below.
	 */
	public String getModelCode() {
		return "wms_ro_hd";
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {

		// check_type is a bit mask, so several checks can run together; for example 16384 + 512 =
		// 16896 runs the audit check and then branch 512.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		super.check(params, dataRow);
		// With no row, every check is skipped and the method returns normally.
		if (dataRow != null) {
			// A missing or empty audit status is written back as 0, so the audit check below
			// treats such a row as not audited.
			if (dataRow.notExistsOrIsEmpty("ro_audit_stat")) {
				dataRow.setInt("ro_audit_stat", 0);
			}
			
			// Bit 1024 rejects rows whose ro_stat is 2, independently of the branch chain below.
			if (CoreUtils.bitIsSet(checkType, 1024L)) {
				if (2 == dataRow.getInt("ro_stat")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_stat"));
				}
			}
			
			// Bit 16384 allows the row when ro_audit_stat is 2, or when parameter ro0017 is 1 and
			// the status is anything but 3. For example, status 0 with ro0017 = 1 passes, while
			// status 3 with ro0017 = 1, or status 0 with ro0017 = 0, throws.
			if (CoreUtils.bitIsSet(checkType, 16384L)) {
				boolean isThrowException = true;
				if (2 == dataRow.getInt("ro_audit_stat")) {
					isThrowException = false;
				}else {
				
					int ro0017 = wmsRoTypePrmService.getInt(dataRow.getString("org_code"), dataRow.getString("ro_type_code"), "ro0017", true);
					if (1 == ro0017) {
						if (3 != dataRow.getInt("ro_audit_stat")) {
							isThrowException = false;
						}
					}
				}
				if (isThrowException) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_audit_stat"));
				}
			}

	        // Only the first set bit among 512, 2048, 4096 and 8192 is handled, because these
	        // branches form an else-if chain.
	        if (CoreUtils.bitIsSet(checkType, 512L)) {
	        	// Allowed when ro_stat is 1 and some detail line of an mg_type 1 material has
	        	// mtrl_ro_stat 1. If the type's ro0002 value is '2', that line must also have
	        	// smqc_stat 2; otherwise the CASE yields 2 and the condition holds. The left join
	        	// keeps types with no ro0002 row, whose null value also yields 2.
	        	String sql = "select 1 from wms_ro_hd\n" + 
						"left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n" + 
						"  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002'\n" + 
						"where wms_ro_hd.ro_stat =1 \n" + 
						"and exists (\n" + 
						"  select 1 from wms_ro_mtrl_dt  \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type =1\n" + 
						"  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n" + 
						"  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n" + 
						"  and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code \n" + 
						")\n" + 
						"and wms_ro_hd.org_code =:org_code and wms_ro_hd.ro_code =:ro_code";

				// A hit ends the check; every path after it throws.
				if(masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				// Status 2 is reported before any cause based on the detail lines.
				if (2 == dataRow.getInt("ro_stat")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_stat"));
				}
				
				String orgCode = dataRow.getString("org_code");
				String roCode = dataRow.getString("ro_code");
				String roTypeCode = dataRow.getString("ro_type_code");
				sql = " select 1 from wms_ro_mtrl_dt  \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type =1\n" + 
						"  and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code";
				
				// If mg_type 1 lines exist but the first query failed, the message depends on
				// ro0002: 1 gives wms.msg.0125 and any other value gives 0126. An order with no
				// mg_type 1 line gets 0124.
				if (masterDaoHelper.hasData(sql, dataRow)) {
					int ro0002 = wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0002", true);
					if (1 == ro0002) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0125", new Object[] { roCode }));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0126", new Object[] { roCode }));
					}
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0124", new Object[] { roCode }));
				}
			} else if (CoreUtils.bitIsSet(checkType, 2048L)) {
				// Same rule as branch 512, but for materials with mg_type 2 or 3.
				String sql = "select 1 from wms_ro_hd\n" + 
						"left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n" + 
						"  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002'\n" + 
						"where wms_ro_hd.ro_stat =1 \n" + 
						"and exists (\n" + 
						"  select 1 from wms_ro_mtrl_dt  \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type in (2,3)\n" + 
						"  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n" + 
						"  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n" + 
						"  and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code \n" + 
						")\n" + 
						"and wms_ro_hd.org_code =:org_code and wms_ro_hd.ro_code =:ro_code";

				if(masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				if (2 == dataRow.getInt("ro_stat")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_stat"));
				}
				
				String orgCode = dataRow.getString("org_code");
				String roCode = dataRow.getString("ro_code");
				String roTypeCode = dataRow.getString("ro_type_code");
				sql = " select 1 from wms_ro_mtrl_dt  \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type in (2,3)\n" + 
						"  and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code";
				
				// Messages mirror branch 512: 0047 when ro0002 is 1, otherwise 0046, and 0048 when
				// the order has no mg_type 2 or 3 lines.
				if (masterDaoHelper.hasData(sql, dataRow)) {
					int ro0002 = wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0002", true);
					if (1 == ro0002) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0047", new Object[] { roCode }));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0046", new Object[] { roCode }));
					}
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0048", new Object[] { roCode }));
				}
			} else if (CoreUtils.bitIsSet(checkType, 4096L)) {

				// Allowed when the mg_type 1 rule of branch 512 holds, the order has a
				// wms_ro_lpn_dt line with scan_mode 1 and a non-null ext_lpn, and it has no
				// mg_type 2 or 3 lines at all.
				String sql = "select 1 from wms_ro_hd \n" + 
						"left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n" + 
						"  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002'\n" + 
						"where wms_ro_hd.ro_stat =1 \n" + 
						"and exists (\n" + 
						"  select 1 from wms_ro_mtrl_dt  \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type =1\n" + 
						"  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n" + 
						"  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n" + 
						"  and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code \n" + 
						")\n" + 
						"and exists (\n" + 
						"  select 1 from wms_ro_lpn_dt where wms_ro_lpn_dt.ro_code=wms_ro_hd.ro_code and wms_ro_lpn_dt.org_code=wms_ro_hd.org_code and wms_ro_lpn_dt.scan_mode =1 and wms_ro_lpn_dt.ext_lpn is not null\n" +
						")\n" + 
						"and not exists (\n" + 
						"  select 1 from wms_ro_mtrl_dt \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type in (2,3)\n" + 
						"  and wms_ro_mtrl_dt.ro_code=wms_ro_hd.ro_code and wms_ro_mtrl_dt.org_code=wms_ro_hd.org_code\n" + 
						")\n" + 
						"and wms_ro_hd.org_code =:org_code and wms_ro_hd.ro_code =:ro_code";

				if (masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				if (2 == dataRow.getInt("ro_stat")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_stat"));
				}
				
				String orgCode = dataRow.getString("org_code");
				String roCode = dataRow.getString("ro_code");
				String roTypeCode = dataRow.getString("ro_type_code");
				sql = "select 1 from wms_ro_mtrl_dt \n" + 
						"  inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n" + 
						"  where bs_mtrl.mg_type in (2,3)\n" + 
						"  and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code";
				
				// Causes are checked in order: any mg_type 2 or 3 line gives 0041, then a missing
				// scanned line with ext_lpn gives 1551, and only after both comes the ro0002-based
				// message.
				if(masterDaoHelper.hasData(sql, dataRow)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0041", new Object[] { roCode }));
				}
				
				sql = "select 1 from wms_ro_lpn_dt where wms_ro_lpn_dt.org_code =:org_code and wms_ro_lpn_dt.ro_code =:ro_code and wms_ro_lpn_dt.scan_mode =1 and wms_ro_lpn_dt.ext_lpn is not null";			
				if(!masterDaoHelper.hasData(sql, dataRow)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1551", new Object[] { roCode }));
				}
				
				// Reached even when ro_stat is neither 1 nor 2; ro0002 equal to 1 gives 0039, any
				// other value 0038.
				int ro0002 = wmsRoTypePrmService.getInt(orgCode, roTypeCode, "ro0002", true);
				if (1 == ro0002) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0039", new Object[] { roCode }));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0038", new Object[] { roCode }));
				}
			} else if (CoreUtils.bitIsSet(checkType, 8192L)) {
				// Allowed when the header's asn equals the caller's ro_asn, ro_stat is 1, and some
				// wms_ro_lpn_dt line has scan_mode 1 and ro_lpn_stat 0.
				String sql = "select 1 from wms_ro_hd\n" + 
						"where wms_ro_hd.asn=:ro_asn and wms_ro_hd.ro_stat=1\n" + 
						"and exists(\n" + 
						"select 1 from wms_ro_lpn_dt x where wms_ro_hd.org_code=x.org_code and wms_ro_hd.ro_code=x.ro_code and x.scan_mode=1 and ro_lpn_stat=0\n" + 
						")\n" + 
						"and wms_ro_hd.org_code =:org_code and wms_ro_hd.ro_code =:ro_code";

				// Copied in because the query binds :ro_asn from dataRow, not params; the row
				// keeps this extra column afterwards.
				dataRow.setString("ro_asn", params.getString("ro_asn"));
				if(masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				if (2 == dataRow.getInt("ro_stat")) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "ro_code", "ro_stat"));
				}
				
				// An empty header asn gives 0942, and an asn different from the caller's gives
				// 0943.
				if (dataRow.notExistsOrIsEmpty("asn")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0942", new Object[] { params.getString("ro_code") }));
				} else if (!dataRow.getString("asn").equals(params.getString("ro_asn"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0943", new Object[] { dataRow.getString("ro_code"), dataRow.getString("ro_asn") }));
				}else {
					// The CASE maps stat 0 to 0 and any other stat to 1, so min is 0 when at least
					// one line is still at 0, 1 when none is, and null when the order has no
					// lines. For example, stats {3, 0} give 0. This query binds from params, so
					// params must carry org_code and ro_code.
					sql = "select min(case when ro_lpn_stat=0 then 0 else 1 end) ro_lpn_stat from wms_ro_lpn_dt where org_code=:org_code and ro_code=:ro_code";
					DataRow oneLpnRow = masterDaoHelper.selectOne(sql, params);
					if (oneLpnRow.notExistsOrIsEmpty("ro_lpn_stat")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0944", new Object[] { params.getString("ro_code") }));
					}else if (0 != oneLpnRow.getInt("ro_lpn_stat")) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0945", new Object[] { params.getString("ro_code") }));
					}else{
						// A line at stat 0 exists, so the first query failed on another condition,
						// such as scan_mode or ro_stat; this case gets 0445.
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0445", new Object[] { params.getString("ro_code"), params.getString("asn") }));
					}
				}
			}
		}
	}
}
