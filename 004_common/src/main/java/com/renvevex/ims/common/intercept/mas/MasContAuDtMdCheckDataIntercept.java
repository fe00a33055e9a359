/*
 * Validates detail rows of the mas_cont_au_dt model. getSql selects the rows matching org_code,
 * audit_code and cont_md_code, and getKeyColumns names the same three columns. check reads the
 * check_type bitmask from params and runs each rule whose bit is set, in ascending bit order. Each
 * rule either returns or throws through BusinessException or BusinessAssertion, so the first
 * failing rule stops the remaining ones. checkStorePower writes extra keys into the caller's
 * params, and later readers of params will see them.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ims核对模块-单据资料查询拦截器
 *
 */
@SuppressWarnings("all")
public class MasContAuDtMdCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected RequestHelper requestHelper;

    @Override
    public String getModelCode() {
        return "mas_cont_au_dt_md";
    }

    /**
     * 获取模块唯一键列。
     */
    @Override
    public String[] getKeyColumns(final DataRow params) {
        // These three columns match the named parameters in the where clause of getSql.
        return new String[]{"audit_code", "org_code", "cont_md_code"};
    }

    /**
     * 获取查询模块的SQL语句。
     *
     */
    @Override
    public String getSql(DataRow params) {
        return "select mas_cont_au_dt.* \n"
                + "from mas_cont_au_dt\n"
                + " where mas_cont_au_dt.org_code=:org_code and mas_cont_au_dt.audit_code=:audit_code\n"
                + " and mas_cont_au_dt.cont_md_code =:cont_md_code ";
    }

    /**
     * 对数据校验
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        // Each rule owns one bit, from 512 up to 8192. For example, check_type 1536 (512 + 1024)
        // runs only M001 and M002.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // When no row was loaded, every rule is skipped, even if its bit is set.
        if (null == dataRow) {
            return;
        }

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            //M001：核对单中该商品存在1条;
            checkMasExistsOne(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            //M002：商品数量必须大于已盘点数 ;
            checkQtyGreaterCmpQty(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            //M003：商品需为核对时点存量管理商品
            checkContMgTypeOne(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            //M004：所属门店权限
            checkStorePower(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            //M005：商品不能为核对时点存量管理商品
            checkContMgTypeTwo(params, dataRow);
        }

    }

    /**
     * Loads the mas_cont_md record for the row's org_code and cont_md_code with check type 1, then
     * requires its cont_mg_type to be 2. checkContMgTypeOne runs the same lookup but requires 1,
     * so a check_type with both 2048 and 8192 set rejects every row.
     */
    private void checkContMgTypeTwo(DataRow params, DataRow dataRow) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", dataRow.getObject("org_code"));
        in.setObject("cont_md_code", dataRow.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow contHd = checkHelper.checkData(in);
        int contMgType = contHd.getInt("cont_mg_type");
        BusinessAssertion.isTrue(contMgType == 2, checkHelper.getColumnStatNotOptMsg(contHd, "cont_md_code", "cont_mg_type"));
    }

    private void checkStorePower(DataRow params, DataRow dataRow) {
        params.setInt("ref_obj_type", 1);
        params.setString("is_valid", "y");
        params.setString("user_code", requestHelper.getUser().getUserCode());

        String queryStorePowerSql = "select 1 from bs_store_power \n" +
                "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                "and org_code=:org_code \n";
        // A user with no valid store grant in the organisation is not restricted at all. Only a
        // user who holds at least one grant must also hold one for the store recorded on this
        // audit.
        if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
            queryStorePowerSql = "select 1 from mas_cont_au_dt \n" +
                    "inner join bs_store_power on mas_cont_au_dt.org_code=bs_store_power.org_code\n" +
                    "and mas_cont_au_dt.store_code=bs_store_power.store_code\n" +
                    "where bs_store_power.ref_obj_code=:user_code\n" +
                    "and bs_store_power.ref_obj_type =:ref_obj_type\n" +
                    "and bs_store_power.is_valid=:is_valid \n" +
                    "and mas_cont_au_dt.audit_code =:audit_code  and mas_cont_au_dt.org_code=:org_code ";
            // The join matches the audit's store_code against the user's grants. If no grant
            // matches, mas.msg.2103 is raised with the user code and the audit code.
            if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                String userCode = params.getString("user_code");
                String auditCode = params.getString("audit_code");
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.2103", new Object[]{userCode, auditCode}));
            }
        }
    }

    /**
     * 核对时点存量管理商品
     */
    private void checkContMgTypeOne(DataRow params, DataRow dataRow) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", dataRow.getObject("org_code"));
        in.setObject("cont_md_code", dataRow.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow contHd = checkHelper.checkData(in);
        int contMgType = contHd.getInt("cont_mg_type");
        BusinessAssertion.isTrue(contMgType == 1, checkHelper.getColumnStatNotOptMsg(contHd, "cont_md_code", "cont_mg_type"));
    }

    /**
     * 商品 大于 已盘点 数量
     */
    private void checkQtyGreaterCmpQty(DataRow params, DataRow dataRow) {
        // Passes only when qty is strictly greater than cmp_qty. For example, qty 5 with cmp_qty 5
        // fails, while qty 6 with cmp_qty 5 passes.
        BigDecimal qty = dataRow.getNumeric("qty");
        BigDecimal cmpQty = dataRow.getNumeric("cmp_qty");
        if (NumberUtils.lessEqual(qty, cmpQty)) {
            // The mas_cont_au header is loaded only on failure, to choose a message:
            // cont_audit_type 2 gives mas.msg.2102, and any other value gives mas.msg.2105.
            DataRow hdRow = checkHelper.checkData("mas_cont_au", dataRow, 1L);
            String msgCode = 2 == hdRow.getInt("cont_audit_type") ? "mas.msg.2102" : "mas.msg.2105";
            // The message arguments come from params, not from the detail row.
            String msg = messageHelper.getAsFormat(msgCode, new Object[]{params.getString("audit_code"), params.getString("cont_md_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * M001：核对单中该商品存在1条;
     */
    private void checkMasExistsOne(DataRow params, DataRow dataRow) {
        // The rule is skipped unless all three key parameters are present and non-empty.
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("audit_code") ||
                params.notExistsOrIsEmpty("cont_md_code")) {
            return;
        }
        DataRow t = new DataRowImpl();
        // Only the three key columns are copied, so nothing else in params is bound to the query.
        t.addAll(params, new String[]{"org_code", "audit_code", "cont_md_code"});
        String sql = "select count(mas_cont_au_dt.audit_code) qty \n" +
                "from mas_cont_au_dt\n" +
                " where mas_cont_au_dt.org_code=:org_code and mas_cont_au_dt.audit_code=:audit_code\n" +
                " and mas_cont_au_dt.cont_md_code =:cont_md_code ";
        DataRow audit = masterDaoHelper.selectOne(sql, t);
        // A count of 0 or 1 passes. For example, two rows with the same audit and goods code give
        // qty 2 and raise the "already exists" message.
        if (audit.getLong("qty") > 1) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"audit_code", "cont_md_code"}));
        }
    }
}
