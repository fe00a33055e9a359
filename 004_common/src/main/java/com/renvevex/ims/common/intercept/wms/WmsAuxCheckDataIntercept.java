/*
 * Validates a wms_aux record against rules chosen by the bit mask in params check_type, throwing a
 * BusinessException with a formatted message at the first rule that fails. check tests each bit in
 * a fixed order: aux_type and aux_stat values, the user's store permission for the row's mn_code,
 * whether the record holds materials of a given mg_type (optionally limited by the user's material
 * permission), and a bs_mo master-data check. Bits 32768 and 131072 hand off to checkForBadBack,
 * which grows one SQL string step by step and reuses it for successive existence checks. Both
 * methods write into the caller's params (and check also into dataRow), and those keys are then
 * bound by name in later queries.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsAuxCheckDataIntercept extends AbstractCheckDataIntercept {

    /**
     * Only hasData is used from this helper; every query here is a "select 1" and only whether a
     * row exists matters.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private RequestHelper requestHelper;

    @Autowired
    private BsService bsService;

    public String getModelCode() {
        return "wms_aux";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // The blocks below are independent, so several can run in one call; for example check_type
        // 2560 (512 + 2048) runs both the aux_type and the aux_stat checkStat calls.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            if (dataRow != null) {
                // A null dataRow skips this rule without error, as in most blocks below.
                checkHelper.checkStat(dataRow, "wms_aux_code", "aux_type", 2);
            }
        }
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // A row without an aux_type column passes; otherwise only aux_type 3 is accepted.
            if (dataRow != null && dataRow.exists("aux_type")) {
                if (dataRow.getInt("aux_type") != 3) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wms_aux_code", "aux_type"));
                }
            }
        }
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            if (dataRow != null) {
                checkHelper.checkStat(dataRow, "wms_aux_code", "aux_stat", 2);
            }
        }
        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            if (dataRow != null && dataRow.exists("aux_stat")) {
                // Accepts aux_stat 3 or 4 only; for example a row with aux_stat 2 throws, naming
                // the wms_aux_code.
                if (dataRow.getInt("aux_stat") != 3 && dataRow.getInt("aux_stat") != 4) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wms_aux_code", "aux_stat"));
                }
            }
        }
        // 检验是否是单据已操作状态
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            // Bits 4096 and 8192 are opposites: the first rejects aux_stat 0, the second accepts
            // only aux_stat 0.
            if (dataRow != null && dataRow.exists("aux_stat")) {
                if (dataRow.getInt("aux_stat") == 0) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wms_aux_code", "aux_stat"));
                }
            }
        }
        // 检验是否是单据未操作状态
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            if (dataRow != null && dataRow.exists("aux_stat")) {
                if (dataRow.getInt("aux_stat") != 0) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wms_aux_code", "aux_stat"));
                }
            }
        }
        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            // Accepts only aux_type 1, reported with the same aux_type message as the 1024 rule.
            if (dataRow != null && dataRow.exists("aux_type")) {
                if (dataRow.getInt("aux_type") != 1) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wms_aux_code", "aux_type"));
                }
            }
        }
        // 坏货审核检查
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 32768L)) {
            // checkForBadBack reads check_type and the keys it needs from params, not from
            // dataRow; dataRow only gates the call. It tests both bad-goods bits itself, so with
            // 32768 and 131072 both set it runs twice with the same work.
            checkForBadBack(params);
        }
        // 坏货确认检查
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 131072L)) {
            checkForBadBack(params);
        }
        // 检验仓库权限
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 262144L)) {
            // These values overwrite whatever the caller put in params, because both permission
            // queries bind ref_obj_type and is_valid by name.
            params.setInt("ref_obj_type", 1);
            params.setString("is_valid", "y");
            String userCode;
            // An explicit user_code in params wins over the logged-in user; the chosen value is
            // written back so the queries can bind it.
            if (params.existsAndNotEmpty("user_code")) {
                userCode = params.getString("user_code");
            } else {
                userCode = requestHelper.getUser().getUserCode();
            }
            params.setString("user_code", userCode);
            String queryStorePowerSql = "select 1 from bs_store_power \n" +
                    "where ref_obj_code=:user_code \n" +
                    "and ref_obj_type =:ref_obj_type \n" +
                    "and is_valid=:is_valid \n" +
                    "and org_code=:org_code \n";
            // A user with no valid bs_store_power row in the org has no store restriction and
            // passes; only users with such rows must also hold one for a store mapped to the row's
            // mn_code.
            if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
                queryStorePowerSql = "select 1 from bs_mn_store \n" +
                        "inner join bs_store_power on bs_mn_store.org_code=bs_store_power.org_code and bs_mn_store.store_code=bs_store_power.store_code\n" +
                        "where bs_store_power.ref_obj_code=:user_code and bs_store_power.ref_obj_type =:ref_obj_type and bs_store_power.is_valid=:is_valid \n" +
                        "and bs_mn_store.mn_code=:mn_code and bs_mn_store.org_code=:org_code \n";
                // mn_code must be put into params before the second hasData, since the query binds
                // :mn_code.
                params.setString("mn_code", dataRow.getString("mn_code"));
                if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                    String mnCode = params.getString("mn_code");
                    // The message is formatted with the user code and the mn_code that failed the
                    // store match.
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0599", userCode, mnCode));
                }
            }
        }
        // 检查单据中是否含有管理类型为1的物料
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 524288L)) {
            // This write lands on the caller's dataRow and remains there after check returns.
            dataRow.setString("mo_code", dataRow.getString("mn_code"));
            boolean needCheckMtrlPowerFlg = false;
            // Only the presence of the key matters; its value is never read.
            if (params.exists("check_user_mtrl_power_for_aux_mp")) {
                // The permission lookup uses control item 3 and an auser_code taken from params
                // when set, else the logged-in user; its boolean result picks which query path
                // runs below.
                DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, "org_code");
                checkMtrlPowerParams.setInt("auser_ctl_item", 3);
                if (params.existsAndNotEmpty("auser_code")) {
                    checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));
                } else {
                    checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                }
                needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
            }
            DataRow checkParams = DataRowImpl.create();
            // Only org_code and wms_aux_code are copied, and only when not blank, so checkParams
            // holds exactly the names the queries bind.
            BsUtils.copyNotBlankValue(dataRow, checkParams, "org_code", "wms_aux_code");
            if (needCheckMtrlPowerFlg) {
                // user_ctl_range is wrapped in commas so '%,3,%' matches only a whole list entry:
                // "1,3" becomes ",1,3," and matches, while "13" becomes ",13," and does not.
                String querySql = " select 1 from wms_aux_mtrl x \n"
                        + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                        + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type = 1 \n"
                        + " and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ','" + " || x1.user_ctl_range || ',' like '%,3,%') \n";
                // Uses the same user fallback as auser_code above, so both permission steps judge
                // the same user.
                checkParams.setString("user_code", params.existsAndNotEmpty("auser_code") ? params.getString("auser_code") : requestHelper.getUser().getUserCode());
                boolean needCheckFlg = masterDaoHelper.hasData(querySql, checkParams);
                if (!needCheckFlg) {
                    // 不考虑物料权限时检查是否有对应物料
                    querySql = " select 1 from wms_aux_mtrl x \n"
                            + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                            + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type = 1 \n";
                    // The second query tells two failures apart: mg_type 1 materials exist but
                    // none is permitted for this user (1448), or the record has no mg_type 1
                    // material at all (0767).
                    if (masterDaoHelper.hasData(querySql, checkParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1448",
                                checkParams.getString("user_code"),
                                checkParams.getString("wms_aux_code"),
                                columnMapHelper.getColumnValueName("user_ctl_range", 3)));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0767", dataRow.getString("wms_aux_code")));
                    }
                }
            } else {
                // Without material permission in force, the record only needs at least one
                // material with mg_type 1.
                String querySql = " select 1 from wms_aux_mtrl x \n"
                        + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                        + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type = 1 \n";
                boolean need2Check = masterDaoHelper.hasData(querySql, checkParams);
                if (!need2Check) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0767", dataRow.getString("wms_aux_code")));
                }
            }
        }

        // 检查单据中是否含有管理类型为2或3的物料
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 1048576L)) {
            // This block mirrors the mg_type 1 block above with mg_type in (2,3) and message keys
            // 1449 and 1263.
            dataRow.setString("mo_code", dataRow.getString("mn_code"));
            boolean needCheckMtrlPowerFlg = false;
            if (params.exists("check_user_mtrl_power_for_aux_mp")) {
                DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, "org_code");
                checkMtrlPowerParams.setInt("auser_ctl_item", 3);
                if (params.existsAndNotEmpty("auser_code")) {
                    checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));
                } else {
                    checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                }
                needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
            }
            DataRow checkParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(dataRow, checkParams, "org_code", "wms_aux_code");
            // With permission in force, at least one mg_type 2 or 3 material must carry control
            // item 3 in its bs_mtrl_user range for this user.
            if (needCheckMtrlPowerFlg) {
                String querySql = " select 1 from wms_aux_mtrl x \n"
                        + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                        + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type in (2,3) \n"
                        + " and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ','" + " || x1.user_ctl_range || ',' like '%,3,%') \n";
                checkParams.setString("user_code", params.existsAndNotEmpty("auser_code") ? params.getString("auser_code") : requestHelper.getUser().getUserCode());
                boolean needCheckFlg = masterDaoHelper.hasData(querySql, checkParams);
                if (!needCheckFlg) {
                    // 不考虑物料权限时检查是否有对应物料
                    querySql = " select 1 from wms_aux_mtrl x \n"
                            + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                            + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type in (2,3) \n";
                    // As above, a hit here means matching materials exist but none is permitted,
                    // which gets a different message than having none.
                    if (masterDaoHelper.hasData(querySql, checkParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1449",
                                checkParams.getString("user_code"),
                                checkParams.getString("wms_aux_code"),
                                columnMapHelper.getColumnValueName("user_ctl_range", 3)));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1263", dataRow.getString("wms_aux_code")));
                    }
                }
            } else {
                String querySql = " select 1 from wms_aux_mtrl x \n"
                        + " inner join  bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"
                        + " where x.org_code=:org_code and x.wms_aux_code=:wms_aux_code and y.mg_type in (2,3) \n";
                boolean need2Check = masterDaoHelper.hasData(querySql, checkParams);
                if (!need2Check) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1263", dataRow.getString("wms_aux_code")));
                }
            }
        }
        // 检验货号主数据
        if ((CoreUtils.bitIsSet(checkType, 2097152L) || CoreUtils.bitIsSet(checkType, 4194304L)) && dataRow != null) {
            // Maps the two request bits onto the mask passed to checkData, with bit 1 always set:
            // 2097152 alone gives 0x801 (2049), 4194304 alone gives 0x1001 (4097), both give
            // 0x1801 (6145).
            long checkTypeLong = 1L;
            if (CoreUtils.bitIsSet(checkType, 2097152L)) {
                checkTypeLong |= 0x800L;
            }
            if (CoreUtils.bitIsSet(checkType, 4194304L)) {
                checkTypeLong |= 0x1000L;
            }
            DataRow checkParams = DataRowImpl.create();
            // The bs_mo check is keyed by org_code and by mo_code taken from the row's mn_code.
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("mo_code", dataRow.getString("mn_code"));
            checkHelper.checkData("bs_mo", checkParams, checkTypeLong);
        }
    }

    /**
     * Builds an existence query over wms_aux in stages on one StringBuilder: a base filter, then
     * extra exists clauses per bit. Each stage is tested before the next is appended, so a later
     * query also demands every earlier condition.
     */
    private void checkForBadBack(DataRow params) {
        // check_type is read again here as a long instead of using the BigInteger from check.
        long checkType = params.getLong("check_type");
        // Validates that org_code, wms_aux_code and mg_types are present before anything is read
        // from params.
        checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code", "mg_types"}, 3L);
        String orgCode = params.getString("org_code");
        // Unlike check, this method always uses the logged-in user and ignores any user_code in
        // params.
        String userCode = requestHelper.getUser().getUserCode();
        String wmsAuxCode = params.getString("wms_aux_code");
        // mg_types is bound into "in (:mg_types)" and also picks the message wording, so it must
        // be a list of Integer values.
        List<Integer> mgTypes = params.getObject("mg_types", List.class);
        String message = "";
        StringBuilder query = new StringBuilder();
        query.append("select wms_aux.wms_aux_code,wms_aux.mn_code,wms_aux.mn_src_type,wms_aux.handover_type,wms_aux.ref_mn_date \n" +
                "from wms_aux \n" +
                "where wms_aux.org_code=:org_code and wms_aux.aux_type=1 \n");
        // The status filter depends on the bit: audit (32768) requires aux_stat 2, confirmation
        // (131072) requires aux_stat 3 or 4.
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            query.append("and wms_aux.aux_stat=2 \n");
        }
        if (CoreUtils.bitIsSet(checkType, 131072L)) {
            query.append("and wms_aux.aux_stat in (3,4) \n");
        }
        query.append("and wms_aux.wms_aux_code = :wms_aux_code \n" +
                "and exists ( \n" +
                " select 1 from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code \n" +
                " where wms_aux_mtrl.wms_aux_code = wms_aux.wms_aux_code and wms_aux_mtrl.org_code = wms_aux.org_code and bs_mtrl.mg_type in (:mg_types) \n" +
                ") \n");
        // With no match the message names the material class: the mg_type 1 name if the list
        // contains 1, else the wms.msg.1957 text if it contains both 2 and 3. Any other list, for
        // example [2], throws nothing and continues.
        if (!masterDaoHelper.hasData(query.toString(), params)) {
            if (mgTypes.contains(1)) {
                message = messageHelper.getAsFormat("wms.msg.1105", wmsAuxCode, columnMapHelper.getColumnValueName("mg_type", 1));
                throw new BusinessException(message);
            } else if (mgTypes.containsAll(Arrays.asList(2, 3))) {
                message = messageHelper.getAsFormat("wms.msg.1105", wmsAuxCode, messageHelper.get("wms.msg.1957"));
                throw new BusinessException(message);
            }
        }
        // 检查单据内是否有未完全审核的物料
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            // The exists clause is left open on purpose so the permission copy below can add a
            // condition inside it before the parenthesis is closed.
            query.append(" and exists ( \n" +
                    " select 1 from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code \n" +
                    " where wms_aux_mtrl.wms_aux_code = wms_aux.wms_aux_code and wms_aux_mtrl.org_code = wms_aux.org_code and bs_mtrl.mg_type in (:mg_types) \n" +
                    " and wms_aux_mtrl.audit_uncmp_qty>0 \n");
            // Bad-goods permission uses control item 4, where the material checks in check use
            // item 3.
            DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode).setObject("auser_ctl_item", 4);
            boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
            // The copy is taken while the clause is still open. The appended text ends in three
            // closing parentheses, so the copy is complete, and records with handover_type 1 skip
            // the per-material permission test.
            StringBuilder qryMtrlPower = new StringBuilder(query);
            if (isHasMtrlPower) {
                qryMtrlPower.append(" and (wms_aux.handover_type = 1 or \n" +
                        " exists(select 1 from bs_mtrl_user x1 \n" +
                        " where x1.org_code=wms_aux_mtrl.org_code and x1.mtrl_code=wms_aux_mtrl.mtrl_code \n" +
                        " and x1.user_code=:user_code and ','" + " || x1.user_ctl_range || ',' like '%,4,%'))) \n");
                // user_code is written into the caller's params only when the permission query
                // needs it.
                params.setString("user_code", userCode);
            }
            // Closing the clause here makes query require at least one matching material with
            // audit_uncmp_qty greater than 0.
            query.append(") \n");
            // Same message choice as the first check, using key 1955 for a record with no material
            // still awaiting audit.
            if (!masterDaoHelper.hasData(query.toString(), params)) {
                if (mgTypes.contains(1)) {
                    message = messageHelper.getAsFormat("wms.msg.1955", wmsAuxCode, columnMapHelper.getColumnValueName("mg_type", 1));
                    throw new BusinessException(message);
                } else if (mgTypes.containsAll(Arrays.asList(2, 3))) {
                    message = messageHelper.getAsFormat("wms.msg.1955", wmsAuxCode, messageHelper.get("wms.msg.1957"));
                    throw new BusinessException(message);
                }
            }

            // 坏货审核权限检查
            if (CoreUtils.bitIsSet(checkType, 8388608L) && isHasMtrlPower) {
                if (!masterDaoHelper.hasData(qryMtrlPower.toString(), params)) {
                    // The hint defaults to the mg_type 1 name and switches to the wms.msg.1957
                    // text when mg_types holds both 2 and 3.
                    String mgTip = columnMapHelper.getColumnValueName("mg_type", 1);
                    if (mgTypes.containsAll(Arrays.asList(2, 3))) {
                        mgTip = messageHelper.get("wms.msg.1957");
                    }
                    String errorMsg = messageHelper.getAsFormat("wms.msg.1956", userCode,
                            checkHelper.getColumnNameAndValue(params, "wms_aux_code"), mgTip,
                            columnMapHelper.getColumnValueName("user_ctl_range", 4));
                    throw new BusinessException(errorMsg);
                }
            }
        }

        // If the audit bit was also set, query already contains the closed audit clause, so this
        // stage also requires that condition. The new clause is closed inside its own string.
        if (CoreUtils.bitIsSet(checkType, 131072L)) {
            query.append(" and exists ( \n" +
                    "select 1 from wms_aux_lpn where wms_aux_lpn.org_code = :org_code and wms_aux_lpn.wms_aux_code = :wms_aux_code \n" +
                    "and wms_aux_lpn.in_stock_chk='n' )");
            // Fails when the record has no wms_aux_lpn row with in_stock_chk 'n' among those
            // matching the earlier conditions.
            if (!masterDaoHelper.hasData(query.toString(), params)) {
                message = messageHelper.getAsFormat("wms.msg.1391", wmsAuxCode);
                throw new BusinessException(message);
            }
            DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode).setObject("auser_ctl_item", 4);
            boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
            StringBuilder qryMtrlPower = new StringBuilder(query);
            if (isHasMtrlPower) {
                // The copy repeats the unchecked-LPN test but also requires that the LPN's own
                // material lists control item 4 for the user, so permission is judged per LPN row.
                qryMtrlPower.append(" and exists ( \n" +
                        "select 1 from wms_aux_lpn where wms_aux_lpn.org_code = :org_code and wms_aux_lpn.wms_aux_code = :wms_aux_code \n" +
                        "and wms_aux_lpn.in_stock_chk='n' ");
                qryMtrlPower.append("and exists(select 1 from bs_mtrl_user x1 \n" +
                        " where x1.org_code=wms_aux_lpn.org_code and x1.mtrl_code=wms_aux_lpn.mtrl_code \n" +
                        " and x1.user_code=:user_code and ','" + " || x1.user_ctl_range || ',' like '%,4,%')) \n");
                params.setString("user_code", userCode);
            }
            query.append(") \n");

            // 坏货确认权限检查
            if (CoreUtils.bitIsSet(checkType, 8388608L) && isHasMtrlPower) {
                if (!masterDaoHelper.hasData(qryMtrlPower.toString(), params)) {
                    String mgTip = columnMapHelper.getColumnValueName("mg_type", 1);
                    if (mgTypes.containsAll(Arrays.asList(2, 3))) {
                        mgTip = messageHelper.get("wms.msg.1957");
                    }
                    String errorMsg = messageHelper.getAsFormat("wms.msg.1956", userCode,
                            checkHelper.getColumnNameAndValue(params, "wms_aux_code"), mgTip,
                            columnMapHelper.getColumnValueName("user_ctl_range", 4));
                    throw new BusinessException(errorMsg);
                }
            }
        }
    }
}
