/*
 * Validates mas_cont_au audit documents. getSql loads one header by org_code and audit_code, and
 * check applies to it whichever rules the bits of check_type select. The rules cover the
 * document's state (audit_stat, cont_audit_type), whether it still has detail lines with qty above
 * cmp_qty for a given cont_mg_type, and whether the current user's store powers cover its detail
 * stores. Each failed rule throws a BusinessException, so the first failure ends the check. The
 * store-power steps write ref_obj_type, is_valid and user_code into the caller's params row, and
 * these keys stay there.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class MasContAuCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Builds the "state does not allow this operation" message for the audit_stat and
     * cont_audit_type rules.
     */
    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    /**
     * Supplies the current user's code to both store-power rules.
     */
    @Autowired
	protected RequestHelper requestHelper;

    @Override
    public String getModelCode() {
        return "mas_cont_au";
    }

    @Override
    public String getSql(DataRow params) {
        String sql = "select mas_cont_au.* \n" +
                " from mas_cont_au\n" +
                " where mas_cont_au.org_code=:org_code and mas_cont_au.audit_code=:audit_code\n";
        return sql;
    }

    @Override
    public void check(DataRow params, DataRow row) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A missing record skips every rule, so check passes when nothing was found.
        if (null == row) {
            return;
        }
        /**仓库权限校验*/
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            // Bits are tested independently, in the order 8192, 512, 1024, 4096, 2048, 16384,
            // 32768. For example, check_type 9216 = 8192 + 1024 runs the store-power rule and then
            // the audit_stat rule.
            this.checkStorePower(params, row);
        }
        /**存在 cont_mg_type=1 的未完成明细*/
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            this.checkMasExistsAuDt(params, row);
        }
        /**audit_stat 必须为 2*/
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            int auditStat = row.getInt("audit_stat");
            // Throws unless audit_stat is exactly 2; the message is built from audit_code and
            // audit_stat.
            BusinessAssertion.isTrue(auditStat == 2, this.checkHelper.getColumnStatNotOptMsg(row, "audit_code", "audit_stat"));
        }
        /**存在 cont_mg_type=2 的未完成明细*/
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            this.checkMasExistsAuDtTwo(params, row);
        }
        /**cont_audit_type 必须为 1*/
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            int contAuditType = row.getInt("cont_audit_type");
            BusinessAssertion.isTrue(contAuditType == 1, this.checkHelper.getColumnStatNotOptMsg(row, "audit_code", "cont_audit_type"));
        }
        /**cont_audit_type 必须为 2*/
        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            int contAuditType = row.getInt("cont_audit_type");
            // Same test as bit 2048, but cont_audit_type must be 2.
            BusinessAssertion.isTrue(contAuditType == 2, this.checkHelper.getColumnStatNotOptMsg(row, "audit_code", "cont_audit_type"));
        }
        /**按传入的 cont_mg_type 校验未完成明细及仓库权限*/
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
        	// Unlike bits 512 and 4096, this rule takes the detail type from params and applies
        	// the store restriction to the same detail line.
        	this.checkScrapDatasIsOk(params, row);
        }
    }

    /**
     * 校验单据存在指定 cont_mg_type 的未完成明细；
     * 用户配置了仓库权限时，明细仓库须在其权限范围内.
     */
	private void checkScrapDatasIsOk(DataRow params, DataRow row) {
		// With no cont_mg_type there is nothing to match against, so the rule is skipped and
		// passes.
		if(params.notExistsOrIsEmpty("cont_mg_type")) {
			return;
		}
		// The query's parameters go into a fresh row t, so only the values set on it are bound to
		// the final query.
		DataRow t = new DataRowImpl();
		t.setObject("cont_mg_type", params.getObject("cont_mg_type"));
		t.setObject("is_valid", "y");
		// The exists subquery is left open here, and one of the two branches below must close it.
		// A line counts as incomplete when, for example, qty is 10 and cmp_qty is 4; a line with
		// qty 10 and cmp_qty 10 does not count.
		String sql = "select mas_cont_au.global_id,mas_cont_au.audit_code,mas_cont_au.cont_audit_type,\n" + 
				"mas_cont_au.audit_src_type,mas_cont_au.audit_date,mas_cont_au.org_code,ims_org.org_name,\n" + 
				"mas_cont_au.remark,mas_cont_au.audit_stat\n" + 
				"from\n" + 
				"mas_cont_au left join ims_org on mas_cont_au.org_code = ims_org.org_code\n" + 
				"where 1=1 and exists (select 1 from mas_cont_au_dt \n" + 
				"join mas_cont_md b on b.org_code=mas_cont_au_dt.org_code and b.cont_md_code=mas_cont_au_dt.cont_md_code\n" + 
				"where mas_cont_au_dt.org_code=mas_cont_au.org_code AND\n" + 
				"mas_cont_au_dt.audit_code=mas_cont_au.audit_code\n" + 
				"and b.cont_mg_type=:cont_mg_type and mas_cont_au_dt.qty>mas_cont_au_dt.cmp_qty \n" + 
				"and b.is_valid=:is_valid ";
		
		// These writes go into the caller's params, not into t, and they feed only the first
		// store-power query.
		params.setInt("ref_obj_type", 1);
		params.setString("is_valid", "y");
		params.setString("user_code", requestHelper.getUser().getUserCode());
		String queryStorePowerSql = "select 1 from bs_store_power \n" +
		"where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
		"and org_code=:org_code \n";
		// A user with no valid type-1 store power in this org is unrestricted and falls to the
		// else branch. Otherwise the incomplete line must also lie in one of the user's stores,
		// and the closing "))" ends both nested subqueries.
		if(masterDaoHelper.hasData(queryStorePowerSql, params)) {
			t.setObject("ref_obj_code", requestHelper.getUser().getUserCode());
			sql = sql + "and exists (select 1 from bs_store_power \n" + 
					"where bs_store_power.org_code=mas_cont_au_dt.org_code\n" + 
					"and bs_store_power.store_code = mas_cont_au_dt.store_code\n" + 
					"and bs_store_power.ref_obj_type=1 \n" + 
					"and bs_store_power.ref_obj_code=:ref_obj_code \n" + 
					"and bs_store_power.is_valid=:is_valid ))";
		}else {
			sql = sql +  ")";
		}
		t.setObject("audit_code", params.getObject("audit_code"));
		t.setObject("org_code", params.getObject("org_code"));
		// This is appended after the closing parentheses, so it filters the header row, not the
		// detail lines.
		sql = sql + "and mas_cont_au.audit_code = :audit_code and mas_cont_au.org_code = :org_code";
		// Fails with the same mas.msg.2134 message that bits 512 and 4096 use, formatted with
		// audit_code.
		if(!masterDaoHelper.hasData(sql, t)) {
			String msg = messageHelper.getAsFormat("mas.msg.2134", new Object[]{params.getString("audit_code")});
			throw new BusinessException(msg);
		}
	}

	/**
     * 用户配置了仓库权限时，单据明细须有其权限范围内的仓库.
     */
	private void checkStorePower(DataRow params, DataRow row) {
		// Writes into params so that both queries below can bind :user_code, :ref_obj_type and
		// :is_valid; the keys remain in params afterwards.
		params.setInt("ref_obj_type", 1);
		params.setString("is_valid", "y");
		params.setString("user_code", requestHelper.getUser().getUserCode());
		String queryStorePowerSql = "select 1 from bs_store_power \n" +
				"where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
				"and org_code=:org_code \n";
		// A user with no store power in this org is not restricted, and the rule passes.
		if(masterDaoHelper.hasData(queryStorePowerSql, params)) {
			// One detail line of this audit in a store the user holds power over is enough; the
			// other lines may lie in any store.
			queryStorePowerSql = "select 1 from mas_cont_au_dt \n" +
					"inner join bs_store_power on mas_cont_au_dt.org_code=bs_store_power.org_code\n" +
					"and mas_cont_au_dt.store_code=bs_store_power.store_code\n" +
					"where bs_store_power.ref_obj_code=:user_code\n" +
					"and bs_store_power.ref_obj_type =:ref_obj_type\n" +
					"and bs_store_power.is_valid=:is_valid \n" +
					"and mas_cont_au_dt.audit_code =:audit_code "
					+ " and mas_cont_au_dt.org_code=:org_code ";
			if(!masterDaoHelper.hasData(queryStorePowerSql, params)) {
				String userCode = params.getString("user_code");
				String auditCode = params.getString("audit_code");
				throw new BusinessException(
	    				messageHelper.getAsFormat("mas.msg.2103", userCode, auditCode));
			}
		}
	}

    /**
     * 判断单据是否存在 cont_mg_type=2 的未完成明细.
     */
    private void checkMasExistsAuDtTwo(DataRow params, DataRow row) {
        // A missing org_code or audit_code skips the rule silently instead of failing it.
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("audit_code")) {
            return;
        }
        DataRow t = new DataRowImpl();
        // Only the two key columns are copied, so other params entries never reach the query.
        t.addAll(params, "org_code", "audit_code");
        String sql = "select 1 from mas_cont_au \n" +
                "where 1=1 and exists \n" +
                "(select 1 from mas_cont_au_dt d\n" +
                "join mas_cont_md m on d.org_code = m.org_code and d.cont_md_code =m.cont_md_code \n" +
                "where d.org_code=mas_cont_au.org_code  and d.audit_code=mas_cont_au.audit_code  \n" +
                "and m.cont_mg_type=2 and d.qty>d.cmp_qty and m.is_valid='y') \n" +
                "and mas_cont_au.org_code =:org_code" + " and mas_cont_au.audit_code =:audit_code ";
        // The rule needs a valid cont_mg_type 2 line with qty above cmp_qty. A document whose
        // lines are all complete, or are all of another type, fails with mas.msg.2134.
        boolean e = masterDaoHelper.hasData(sql, t);
        if (!e) {
            String msg = messageHelper.getAsFormat("mas.msg.2134", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }
    }

    //判断单据是否存在 cont_mg_type=1 的未完成明细
    private void checkMasExistsAuDt(DataRow params, DataRow row) {
        // Same early exit as the cont_mg_type 2 rule when either key is missing or empty.
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("audit_code")) {
            return;
        }

        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "audit_code");

        String sql = "select 1 from mas_cont_au \n" +
                "where 1=1 and exists \n" +
                "(select 1 from mas_cont_au_dt d\n" +
                "join mas_cont_md m on d.org_code = m.org_code and d.cont_md_code =m.cont_md_code \n" +
                "where d.org_code=mas_cont_au.org_code  and d.audit_code=mas_cont_au.audit_code  \n" +
                "and m.cont_mg_type=1 and d.qty>d.cmp_qty and m.is_valid='y') \n" +
                "and mas_cont_au.org_code =:org_code" + " and mas_cont_au.audit_code =:audit_code ";
        // Matches checkMasExistsAuDtTwo except that it requires cont_mg_type=1, and it raises the
        // same message on failure.
        boolean e = masterDaoHelper.hasData(sql, t);
        if (!e) {
            String msg = messageHelper.getAsFormat("mas.msg.2134", new Object[]{params.getString("audit_code")});
            throw new BusinessException(msg);
        }
    }
}
