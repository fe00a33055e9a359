/*
 * Validates a wms_mn document row against rules selected by bits of the check_type parameter,
 * after the parent check has run. The check method tests each bit in turn and throws
 * BusinessException with a localized message at the first failed rule. Several rules query the
 * master database through masterDaoHelper.hasData, which only tests whether a row exists, and bind
 * named parameters from params, a copy of it, or the row itself. The store-power rule and the
 * return-material rule write extra keys into the caller's params before querying. The 512 and 2048
 * material rules can return from check early, which skips every rule tested after them.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Interceptor for the wms_mn model; the injected helpers supply SQL access, message formatting,
 * status checks, material-power lookup, the current user and column value display names.
 */
public class WmsMnCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private RequestHelper requestHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Returns the fixed model code wms_mn.
     */
    public String getModelCode() {
        return "wms_mn";
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read as a BigInteger so flag values above 2^31, such as 16777216, can be
        // tested; each rule below is keyed to one power-of-two bit.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        super.check(params, dataRow);

        if (dataRow!=null) {
            // Bits 8192, 16384, 32768, 65536, 131072, 262144 and 524288 require pmn_type to be 1,
            // 2, 3, 4, 5, 6 and 11 in that order, but only when the row carries pmn_type. If two
            // of these bits are set together, a row with pmn_type can satisfy at most one, so the
            // other throws.
            if (CoreUtils.bitIsSet(checkType, 8192L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=1) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            if (CoreUtils.bitIsSet(checkType, 16384L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            if (CoreUtils.bitIsSet(checkType, 32768L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=3) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            // Besides requiring pmn_type 4, bit 65536 also requires a non-empty sup_code. That
            // second test runs even when pmn_type is absent.
            if (CoreUtils.bitIsSet(checkType, 65536L)) {
                if (dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=4) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
                }
                if (dataRow.notExistsOrIsEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0740",new Object[] { dataRow.getString("pmn_code")}));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 131072L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=5) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            if (CoreUtils.bitIsSet(checkType, 262144L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!=6) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            if (CoreUtils.bitIsSet(checkType, 524288L) && dataRow.exists("pmn_type") && dataRow.getInt("pmn_type")!= 11) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
            }
            // Bit 4096 rejects a row whose pmn_mp_stat is exactly 2; any other value, or a missing
            // column, passes.
            if (CoreUtils.bitIsSet(checkType, 4096L) && dataRow.exists("pmn_mp_stat") && dataRow.getInt("pmn_mp_stat")==2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_mp_stat"));
            }
            // Bit 1024 requires pmn_audit_stat to equal 2. Unlike the type rules, it reads the
            // column without first checking that it exists.
            if (CoreUtils.bitIsSet(checkType, 1024L) && 2!=dataRow.getInt("pmn_audit_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_audit_stat"));
            }
            // Bit 1048576 checks store power for user_code. Only users with at least one valid
            // store-power row in the org are restricted. Such a user must hold power over a store
            // linked to this pmn_code through bs_mn_store; a user with no store-power rows at all
            // passes.
            if (CoreUtils.bitIsSet(checkType, 1048576L)){
                // ref_obj_type and is_valid are written into the caller's params because the named
                // SQL parameters are bound from that row.
                params.setInt("ref_obj_type",1);
                params.setString("is_valid", "y");
                String queryStorePowerSql="select 1 from bs_store_power \n" +
                        "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                        "and org_code=:org_code \n";
                if(masterDaoHelper.hasData(queryStorePowerSql, params)){
                    queryStorePowerSql="select 1 from bs_mn_store \n" +
                            "inner join bs_store_power on bs_mn_store.org_code=bs_store_power.org_code and bs_mn_store.store_code=bs_store_power.store_code\n" +
                            "where bs_store_power.ref_obj_code=:user_code and bs_store_power.ref_obj_type =:ref_obj_type and bs_store_power.is_valid=:is_valid \n" +
                            "and bs_mn_store.mn_code=:pmn_code and bs_mn_store.org_code=:org_code \n";
                    if (!masterDaoHelper.hasData(queryStorePowerSql, params)){
                        String userCode = params.getString("user_code");
                        String pmnCode = params.getString("pmn_code");
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0468", new Object[] {  userCode,pmnCode}));
                    }
                }
            }
            // The document code used in later messages comes from params, not from dataRow.
            String pmnCode = params.getString("pmn_code");
            // 校验单据中物料类别为1的物料明细
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                if (params.getInt("pmn_type") != dataRow.getInt("pmn_type")) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
                }
                checkHelper.checkStat(dataRow, "pmn_code", "pmn_audit_stat", new int[] { 2 });
                int pmnType = dataRow.getInt("pmn_type");
                if ((4 == pmnType) && dataRow.notExistsOrIsEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0740",new Object[] { pmnCode}));
                }
                // 判断用户是否具有物料权限
                DataRow queryParams = DataRowImpl.create().addAll(params);
                boolean needCheckMtrlPowerFlg = false;
                // Only the presence of the key matters, not its value. The acting user is
                // auser_code from params when it is given, otherwise the logged-in user.
                // bsIsMtrlUserPower decides whether the queries must also require a bs_mtrl_user
                // grant for control item 3.
                if(params.exists("is_check_user_mtrl_power_for_mn_mp")){
                    DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[]{"org_code"});
                    checkMtrlPowerParams.setInt("auser_ctl_item",3);
                    if(params.existsAndNotEmpty("auser_code")){
                        checkMtrlPowerParams.setString("auser_code",params.getString("auser_code"));
                    }else{
                        checkMtrlPowerParams.setString("auser_code",requestHelper.getUser().getUserCode());
                    }
                    needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
                    queryParams.setString("user_code",checkMtrlPowerParams.getString("auser_code"));
                }
                // Finds the audited document of the requested type that has at least one mg_type 1
                // material line.
                String sql = "select 1 from wms_mn a \n" +
                        "where a.org_code=:org_code\n" +
                        "  and a.pmn_type=:pmn_type\n" +
                        "  and a.pmn_audit_stat=2 \n" +
                        "  and exists(select 1 \n" +
                        "    from bs_mn_mtrl x,bs_mtrl y \n" +
                        "    where x.org_code=y.org_code \n"
                        + "      and x.mtrl_code=y.mtrl_code \n"
                        + "      and a.org_code=x.org_code \n"
                        + "      and a.pmn_code=x.mn_code\n"
                        + "      and y.mg_type=1)\n"
                        + "and a.pmn_code =:pmn_code";
                if(needCheckMtrlPowerFlg){
                    // Same test, but the material must also be granted to user_code. Commas are
                    // added around user_ctl_range so that 3 matches only as a whole list entry:
                    // "1,3" becomes ",1,3," and matches, while "13" becomes ",13," and does not.
                    sql = "select 1 from wms_mn a \n" +
                            "where a.org_code=:org_code\n" +
                            "  and a.pmn_type=:pmn_type\n" +
                            "  and a.pmn_audit_stat=2 \n" +
                            "  and exists(select 1 \n" +
                            " from bs_mn_mtrl x,bs_mtrl y \n" +
                            " where x.org_code=y.org_code \n"
                            + " and x.mtrl_code=y.mtrl_code \n"
                            + " and a.org_code=x.org_code \n"
                            + " and a.pmn_code=x.mn_code\n"
                            + " and y.mg_type=1 \n"
                            + " and exists(select 1 from bs_mtrl_user x1 where x1.org_code=x.org_code and x1.mtrl_code=x.mtrl_code \n"
                            + " and x1.user_code=:user_code and ',' || user_ctl_range || ',' like '%,3,%') \n"
                            + " ) \n"
                            + "and a.pmn_code =:pmn_code";
                }
                // On a match, a type 11 document also needs an mg_type 1 line with audit_uncmp_qty
                // above 0. That query binds org_code and pmn_code from dataRow.
                if (masterDaoHelper.hasData(sql, queryParams)) {
                    if (11 ==dataRow.getInt("pmn_type")) {
                        sql = " select 1 from bs_mn_mtrl  \n"
                                + "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                                + "  where bs_mtrl.mg_type =1 \n"
                                + "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code and bs_mn_mtrl.audit_uncmp_qty>0";
                        if (!masterDaoHelper.hasData(sql, dataRow)) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1364",new Object[] { pmnCode}));
                        }
                    }
                    // This returns from check itself, so bits 2048, 2097152, 4194304, 8388608 and
                    // 16777216 are never evaluated once this branch is taken.
                    return;
                }
                // Reached when the document-level query found nothing. Only the existence of
                // mg_type 1 lines for the code is tested here, without the type and audit filters.
                // When such lines exist, no error is raised and the later bits still run.
                sql = " select 1 from bs_mn_mtrl  \n"
                        + "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                        + "  where bs_mtrl.mg_type =1 \n"
                        + "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code";
                if(needCheckMtrlPowerFlg){
                    sql = " select 1 from bs_mn_mtrl  \n"
                            + " inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                            + " where bs_mtrl.mg_type =1 \n"
                            + " and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code \n"
                            + " and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mtrl.org_code \n"
                            + " and x1.mtrl_code=bs_mtrl.mtrl_code and x1.user_code=:user_code \n"
                            + " and ',' || user_ctl_range || ',' like '%,3,%') \n";
                }
                if (!masterDaoHelper.hasData(sql, queryParams)) {
                    String errorMsg = messageHelper.getAsFormat("wms.msg.0467",new Object[] { pmnCode});
                    // With the power check active, the message names the user, the document and
                    // the display name of control range 3, instead of only the document code.
                    if(needCheckMtrlPowerFlg){
                        errorMsg = messageHelper.getAsFormat("wms.msg.2252",new Object[] { queryParams.getString("user_code"),pmnCode,columnMapHelper.getColumnValueName("user_ctl_range",3)
                        });

                    }
                    throw new BusinessException(errorMsg);
                }
            }
            // 校验单据中物料类别为2、3的物料明细
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                if (params.getInt("pmn_type") != dataRow.getInt("pmn_type")) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
                }
                checkHelper.checkStat(dataRow, "pmn_code", "pmn_audit_stat", new int[] { 2 });
                int pmnType = dataRow.getInt("pmn_type");
                if ((4 == pmnType) && dataRow.notExistsOrIsEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0740",new Object[] { pmnCode}));
                }
                DataRow queryParams = DataRowImpl.create().addAll(params);
                boolean needCheckMtrlPowerFlg = false;
                if(params.exists("is_check_user_mtrl_power_for_mn_mp")){
                    DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[]{"org_code"});
                    checkMtrlPowerParams.setInt("auser_ctl_item",3);
                    if(params.existsAndNotEmpty("auser_code")){
                        checkMtrlPowerParams.setString("auser_code",params.getString("auser_code"));
                    }else{
                        checkMtrlPowerParams.setString("auser_code",requestHelper.getUser().getUserCode());
                    }
                    needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
                    queryParams.setString("user_code",checkMtrlPowerParams.getString("auser_code"));
                }
                String sql = "select 1 from wms_mn a \n" +
                        "where a.org_code=:org_code\n" +
                        "and a.pmn_type=:pmn_type\n" +
                        "and a.pmn_audit_stat=2 \n" +
                        "and exists(select 1 \n" +
                        "from bs_mn_mtrl x,bs_mtrl y \n" +
                        "where x.org_code=y.org_code \n"
                        + "and x.mtrl_code=y.mtrl_code \n"
                        + "and a.org_code=x.org_code \n"
                        + "and a.pmn_code=x.mn_code\n"
                        + "and y.mg_type in (2,3))\n"
                        + "and a.pmn_code =:pmn_code";
                if(needCheckMtrlPowerFlg){
                    sql = "select 1 from wms_mn a \n" +
                            "where a.org_code=:org_code\n" +
                            "and a.pmn_type=:pmn_type\n" +
                            "and a.pmn_audit_stat=2 \n" +
                            "and exists(select 1 \n" +
                            "from bs_mn_mtrl x,bs_mtrl y \n" +
                            "where x.org_code=y.org_code \n"
                            + "and x.mtrl_code=y.mtrl_code \n"
                            + "and a.org_code=x.org_code \n"
                            + "and a.pmn_code=x.mn_code \n"
                            + "and y.mg_type in (2,3) \n"
                            + "and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code \n"
                            + "and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code \n"
                            + "and ',' || user_ctl_range || ',' like '%,3,%') \n"
                            + ") \n"
                            + "and a.pmn_code =:pmn_code";

                }
                // As in the 512 block, a match returns from check, and for type 11 it first
                // requires a line with audit_uncmp_qty above 0.
                if (masterDaoHelper.hasData(sql, queryParams)) {
                    if (11 ==dataRow.getInt("pmn_type")) {
                        sql = " select 1 from bs_mn_mtrl  \n"
                                + "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                                + "  where bs_mtrl.mg_type in (2,3) \n"
                                + "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code and bs_mn_mtrl.audit_uncmp_qty>0";
                        if (!masterDaoHelper.hasData(sql, queryParams)) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1365",new Object[] { pmnCode}));
                        }
                    }
                    return;
                }
                // Fallback existence test for mg_type 2 or 3 lines, with the same pass-through
                // behaviour as the mg_type 1 fallback.
                sql = " select 1 from bs_mn_mtrl  \n"
                        + "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                        + "  where bs_mtrl.mg_type in (2,3) \n"
                        + "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code";
                if(needCheckMtrlPowerFlg){
                    sql = " select 1 from bs_mn_mtrl  \n"
                            + " inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n"
                            + " where bs_mtrl.mg_type in (2,3) \n"
                            + " and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:pmn_code and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mtrl.org_code \n"
                            + " and x1.mtrl_code=bs_mtrl.mtrl_code and x1.user_code=:user_code \n"
                            + " and ',' || user_ctl_range || ',' like '%,3,%') \n";

                }
                if (!masterDaoHelper.hasData(sql, queryParams)) {
                    String errorMsg = messageHelper.getAsFormat("wms.msg.0813",new Object[] { pmnCode});
                    if(needCheckMtrlPowerFlg){
                        errorMsg = messageHelper.getAsFormat("wms.msg.2253",new Object[] { queryParams.getString("user_code"),pmnCode,columnMapHelper.getColumnValueName("user_ctl_range",3)
                        });

                    }
                    throw new BusinessException(errorMsg);
                }
            }
            // 验证单据是否存在SKU不为空且数量大于0的明细
            if (CoreUtils.bitIsSet(checkType, 2097152L)) {
                // The CASE maps a null or empty sku_code to N'-' before comparing against N'-', so
                // a blank SKU fails the test, and so does a stored '-'.
                String sql = "select 1 from wms_mn "
                        + "left join bs_phase on bs_phase.org_code = wms_mn.org_code and bs_phase.phase_code = wms_mn.phase_code "
                        + "left join vi_bs_prod on vi_bs_prod.org_code = wms_mn.org_code and vi_bs_prod.prod_code = wms_mn.prod_code "
                        + "left join bs_cust on bs_cust.cust_code = wms_mn.cust_code "
                        + "left join bs_store on bs_store.org_code = wms_mn.org_code and bs_store.store_code = wms_mn.vm_store_code "
                        + "left join ims_dept on ims_dept.org_code = wms_mn.org_code and ims_dept.dept_code = wms_mn.dept_code "
                        + "left join ims_org on wms_mn.org_code = ims_org.org_code "
                        + "left join vi_created_name on wms_mn.created_by = vi_created_name.user_code "
                        + "left join vi_updated_name on wms_mn.updated_by = vi_updated_name.user_code "
                        + "left join ims_user post_user on wms_mn.post_by = post_user.user_code "
                        + "left join ims_user audit_user on wms_mn.audit_by = audit_user.user_code "
                        + "left join ims_user close_user on wms_mn.close_by = close_user.user_code "
                        + "where exists( " +
                        "select 1 from bs_mn_opts x " +
                        "where wms_mn.org_code = x.org_code " +
                        "and wms_mn.pmn_code = x.mn_code " +
                        "and case when x.sku_code is null or x.sku_code = '' then N'-' else x.sku_code end <> N'-' " +
                        "and x.sku_mn_qty>0 " +
                        ") " +
                        "and wms_mn.pmn_code = :pmn_code";


                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                // The existence result goes to BusinessAssertion.isTrue together with message
                // mes.msg.0104, formatted with the row's pmn_code.
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0104",new Object[]{ dataRow.getString("pmn_code")}));
            }

            // 对生产退料自动关闭为条件的判断
            if(CoreUtils.bitIsSet(checkType, 4194304L)){
                backMtrlCheckByPmnCode(params);
            }

            // Bit 8388608 rejects pmn_mp_stat 0. Like bit 1024, it reads the column without an
            // existence check.
            if(CoreUtils.bitIsSet(checkType, 8388608L)&&dataRow.getInt("pmn_mp_stat")==0){
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_mp_stat"));
            }

            // Bit 16777216 makes pmn_type a required parameter and requires the row's type to
            // equal it.
            if(CoreUtils.bitIsSet(checkType, 16777216L)){
                checkHelper.checkParams(params,new String[]{"pmn_type"},3L);
                if(dataRow.getInt("pmn_type")!=params.getInt("pmn_type")){
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "pmn_code", "pmn_type"));
                }
            }

        }



    }

    /**
     * Checks a document against the organization and phase parameters, and then for outbound
     * barcodes within a recent date window. It throws a different message at each stage, and it
     * adds before_date and after_date to the caller's params.
     */
    private void backMtrlCheckByPmnCode(DataRow params) {
        // 1.验证参数
        checkHelper.checkParams(params, new String[] { "org_code", "pmn_code", "pmn_type" }, 3L);
        String pmnCode=params.getString("pmn_code");

        // The window bounds come from the server clock, shifted by 180 and by 1 through
        // CoreUtils.beforeOfDay and afterOfDay. Both calls read the server time separately.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // 2.根据组织参数bsp145及阶段参数wmsp0037验证单据是否符合条件
        String sql="with tmp_prm as (\n" +
                "  select max(case when org_prm_code='bsp145' then org_prm_value else null end) bsp145\n" +
                "  from bs_org_prm \n" +
                "  where org_code=:org_code \n" +
                "    and org_prm_code in('bsp145') \n" +
                ")\n" +
                "select 1 \n" +
                "from wms_mn a \n" +
                "  left join tmp_prm b on 1=1 \n" +
                "  left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='wmsp0037' \n" +
                "where 1=1\n" +
                " and a.org_code=:org_code \n" +
                " and a.pmn_code = :pmn_code \n" +
                " and a.pmn_type=:pmn_type \n" +
                " and a.pmn_audit_stat=2 \n" +
                "  and 1=case when a.pmn_type=1 and (a.phase_code is null or a.phase_code='') or a.pmn_type<>1 \n" +
                "       then case when  ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(256)) ||',%'  then 1 else 0 end\n" +
                "       else case when c.phase_prm_value like '%2%' then 1 else 0 end end \n";
        // Failing the parameter rule reports wms.msg.1023 with the column label for doc_code and
        // the document code.
        if(!masterDaoHelper.hasData(sql,params)){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1023",
                    new Object[] { messageHelper.getColumn("doc_code"),pmnCode}));
        }
        // 3.验证单据在日期范围内是否存在出库状态为1的条码
        sql= sql+" and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date )";
        if (!masterDaoHelper.hasData(sql, params)) {
            // The message shows the display name of out status 1 rather than the raw number.
            String statusMsg = columnMapHelper.getColumnValueName("lpn_out_stat",1);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1025", new Object[] { pmnCode,statusMsg}));
        }
    }


}
