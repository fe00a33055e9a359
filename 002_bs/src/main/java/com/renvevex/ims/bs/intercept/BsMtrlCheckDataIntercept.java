/*
 * Validates a bs_mtrl material row against whichever rules the caller picks with bits of the
 * params' check_type, then fills in derived values. getSql returns the query that selects one
 * material by org_code and mtrl_code. check takes the request params and that material row and
 * runs one block per set bit, top to bottom. A failing block throws a BusinessException, directly
 * or through BusinessAssertion, so the first failing rule ends the call. Some blocks write into
 * dataRow instead: stock_qty, scfm_code, is_bonded, the wms_bs_mtrl_* flags, store_code and
 * storeloc_code. Private helpers hold the longer rules and share no state other than the injected
 * helpers and services.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * bs_mtrl实体数据校验拦截，具体校验内容由params的 check_type 指定，校验类型详情参见 BsCheckType
 **/
public class BsMtrlCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Used for parameter presence checks (checkParams), single-row lookups by model code
     * (checkData), status checks on coded columns and building localized error text.
     */
    @Autowired
    protected CheckHelper checkHelper;

    /**
     * Turns message keys and their format arguments into the text carried by every
     * BusinessException raised here.
     */
    @Autowired
    protected MessageHelper messageHelper;

    /**
     * Maps a coded column value, such as an mtrl_spcl or bom_side number, to its display name for
     * messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Runs the inline SQL in this class, binding each :name placeholder from the DataRow that is
     * passed with it; it also supplies the server time used for the LPN date window.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;


    /**
     * Supplies stock quantities: getStockQty fills a parameter row, and selectMtrlStockQtys
     * returns a row per store.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Reads the phase parameter bsp0001, which decides whether tn_qty or tn_qty_s is the quantity
     * column tested in bs_mn_mtrl.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Performs the user-to-material permission check for the CHECK_USER_MTRL_POWER bit.
     */
    @Autowired
    private BsService bsService;

    /**
     * Gives the logged-in user, who is the default auser_code for the permission check.
     */
    @Autowired
    protected RequestHelper requestHelper;

    /**
     * Model code that ties this interceptor to the bs_mtrl entity.
     */
    public String getModelCode() {
        return "bs_mtrl";
    }


    /**
     * Chooses between two lookups of the same material, both bound to :org_code and :mtrl_code.
     * When the bit with value 1125899906842624 (1L << 50) is set, the row is bs_mtrl plus a
     * stock_qty subquery. Otherwise it is bs_mtrl left-joined to type, store-rule, store, moisture
     * level, phase and unit tables, so a material with no detail rows still comes back, with those
     * columns null.
     */
    public String getSql(DataRow params) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // The subquery sums lpn_qty over bs_lpn_stock rows with qlty_stat 2, a positive quantity
        // and is_scrap 'n'. When no row matches, the SQL sum is null. The same bit in check later
        // replaces an empty stock_qty with zero.
        if (CoreUtils.bitIsSet(checkType, 1125899906842624L))
            return "select a.*,(\nselect sum(lpn_qty) lpn_qtys from bs_lpn_stock \n"
            + "where \norg_code=a.org_code and mtrl_code=a.mtrl_code and \n"
            + "qlty_stat in (2) and lpn_qty>0 and is_scrap ='n' \n) stock_qty\n"
            + "from bs_mtrl a \n"
            + "where a.org_code=:org_code \n"
            + "and a.mtrl_code =:mtrl_code \n";
        // bs_mtrl_msd only links the material to its level, so bs_msd_lv is joined through
        // bs_mtrl_msd.msd_lv_code. Materials without a level get null msd_lv_code and msd_lv_name.
        return "select \n"
        + "bs_mtrl.*, \n"
        + "bs_mtrl_type.mtype_name, \n"
        + "vi_bs_munit.munit_name, \n"
        + "bs_mtrl_sr.sr_type, bs_mtrl_sr.temp_dpart, bs_mtrl_sr.temp_times, bs_mtrl_sr.cool_dpart, bs_mtrl_sr.stir_dpart, bs_mtrl_sr.open_dpart, bs_mtrl_sr.vi_l_lim, bs_mtrl_sr.vi_h_lim, bs_mtrl_sr.temp_over_dpart, bs_mtrl_sr.temp_over_dpart_type,bs_mtrl_sr.must_stir_dpart, \n"
        + "bs_store.store_name,bs_store.is_bonded  \n"
        + ",bs_phase.phase_type \n"
        + ",bs_msd_lv.msd_lv_code \n"
        + ",bs_msd_lv.msd_lv_name \n"
        + "from \n"
        + "bs_mtrl \n"
        + "left join bs_mtrl_type on bs_mtrl.org_code = bs_mtrl_type.org_code \n"
        + "and bs_mtrl.mtype_code = bs_mtrl_type.mtype_code \n"
        + "left join bs_mtrl_sr on bs_mtrl.org_code = bs_mtrl_sr.org_code \n"
        + "and bs_mtrl.mtrl_code = bs_mtrl_sr.mtrl_code \n"
        + "left join bs_store on bs_mtrl.org_code = bs_store.org_code \n"
        + "and bs_mtrl.store_code = bs_store.store_code \n"
        + "left join bs_mtrl_msd on bs_mtrl.org_code = bs_mtrl_msd.org_code \n"
        + "and bs_mtrl.mtrl_code = bs_mtrl_msd.mtrl_code\n"
        + "left join bs_msd_lv on bs_mtrl.org_code = bs_msd_lv.org_code \n"
        + "and bs_msd_lv.msd_lv_code = bs_mtrl_msd.msd_lv_code\n"
        + "left join bs_phase on bs_mtrl.org_code = bs_phase.org_code and bs_mtrl.phase_code = bs_phase.phase_code \n"
        + "left join vi_bs_munit on bs_mtrl.org_code=vi_bs_munit.org_code and bs_mtrl.munit=vi_bs_munit.munit \n"
        + "where bs_mtrl.org_code=:org_code and bs_mtrl.mtrl_code=:mtrl_code";
    }

    /**
     * Runs every rule whose bit is set in check_type against one material row. Rules that need
     * other documents, such as work orders (mo_code), mn_code, wp_code or BOM data, read those
     * keys from params; several also demand them through checkHelper.checkParams before querying.
     * Later blocks see values written into dataRow by earlier ones.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read as a BigInteger so that bits above 63 can also be tested. Several
        // bits can be set at once, and every matching block runs, in source order.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // With a null material row no rule runs, not even those that only read params, and the
        // call returns without error.
        if (dataRow != null) {
            // Material code from the loaded row, used mainly for error text. Many later blocks
            // read mtrl_code from params instead.
            String mtrlCode = dataRow.getString("mtrl_code");
            // Asks auser_ctl_item to be present in params, then builds a separate parameter row
            // from dataRow with BsUtils.addColumnCodePrefixA, so the permission check does not
            // alter dataRow.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER)) {
                checkHelper.checkParams(params, "auser_ctl_item", 3L);
                DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, "org_code");
                checkMtrlPowerParams.setInt("auser_ctl_item", params.getInt("auser_ctl_item"));
                // An explicit auser_code in params takes priority. Without one, the current
                // request user is checked.
                if (params.existsAndNotEmpty("auser_code")) {
                    checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));
                } else {
                    checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                }
                // The permission service takes a list of material codes; here it is a one-element
                // list holding this row's code.
                checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(dataRow.getString("mtrl_code")));
                bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
            }
            // Rejects a material whose is_use_sku is exactly "n". A null or any other value
            // passes.
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                if ("n".equals(dataRow.getString("is_use_sku"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0043", mtrlCode));
                }
            }
            // The check on mtrl_ptype with values 3 and 2 is delegated entirely to
            // checkHelper.checkStat, which throws when the row does not meet it.
            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                checkHelper.checkStat(dataRow, "mtrl_code", "mtrl_ptype", 3, 2);
            }
            // Requires is_led to be "y"; see checkMtrlIsLed.
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                checkMtrlIsLed(dataRow);
            }

            // Three separate bits (8192, 32768, 16384) apply checkStat to mg_type with the single
            // values 1, 3 and 2 respectively.
            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                checkHelper.checkStat(dataRow, "mtrl_code", "mg_type", 1);
            }

            if (CoreUtils.bitIsSet(checkType, 32768L)) {
                checkHelper.checkStat(dataRow, "mtrl_code", "mg_type", 3);
            }

            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                checkHelper.checkStat(dataRow, "mtrl_code", "mg_type", 2);
            }

            // Same condition as the 512 bit (is_use_sku "n"), but reported with a different
            // message key.
            if (CoreUtils.bitIsSet(checkType, 65536L)) {
                String isUseSku = dataRow.getString("is_use_sku");
                if ("n".equals(isUseSku)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0866", dataRow.getString("mtrl_code")));
                }
            }

            // The opposite rule: a material that does use SKUs ("y") is refused, with the generic
            // column-status message.
            if (CoreUtils.bitIsSet(checkType, 131072L)) {
                String isUseSku = dataRow.getString("is_use_sku");
                if ("y".equals(isUseSku)) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_code", "is_use_sku"));
                }
            }

            // Validates the material's stock confirmation headers and, when it passes, writes the
            // chosen scfm_code into dataRow.
            if (CoreUtils.bitIsSet(checkType, 262144L)) {
                checkDisposeMtrlScfmHd(dataRow);
            }

            // Refuses mg_type 1 directly, without going through checkStat.
            if (CoreUtils.bitIsSet(checkType, 524288L)) {
                int mgType = dataRow.getInt("mg_type");
                if (1 == mgType) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_code", "mg_type"));
                }
            }

            // Looks up the material's wms_bs_mtrl row with checkData mode 0L. Both a missing row
            // and is_bonded "n" count as not bonded. dataRow's is_bonded is set to "n" before the
            // exception is thrown.
            if (CoreUtils.bitIsSet(checkType, 4194304L)) {
                DataRow row = checkHelper.checkData("wms_bs_mtrl", dataRow, 0L);
                if (row == null || BsUtils.checkColumnEquals(row, "is_bonded", "n")) {
                    dataRow.setString("is_bonded", "n");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2359", dataRow.getString("mtrl_code")));
                }
            }
            // Mirror of the previous rule: a bonded material ("y") is refused, and dataRow's
            // is_bonded is set to "y" before throwing.
            if (CoreUtils.bitIsSet(checkType, 8388608L)) {
                DataRow row = checkHelper.checkData("wms_bs_mtrl", dataRow, 0L);
                if (BsUtils.checkColumnEquals(row, "is_bonded", "y")) {
                    dataRow.setString("is_bonded", "y");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2360", dataRow.getString("mtrl_code")));
                }
            }

            // Refuses is_msd "n". The message is built from the column labels plus the mapped
            // display value of is_msd, not from checkStat.
            if (CoreUtils.bitIsSet(checkType, 1048576L)) {
                String isMsd = dataRow.getString("is_msd");
                if ("n".equals(isMsd)) {
                    String paramProdCode = messageHelper.get("column.mtrl_code");
                    String dataMtrlPtype = messageHelper.get("column.is_msd");
                    String value = columnMapHelper.getColumnValueName("is_msd", isMsd);
                    String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                        paramProdCode, mtrlCode, dataMtrlPtype, value);
                    throw new BusinessException(message);
                }
            }

            // With no is_mas key, the material's bonded flag is compared with params' is_bonded,
            // and only when one is supplied. With is_mas present, checkIsBondedMas compares it
            // with the store's flag instead, and does so only when is_mas is "y".
            if (CoreUtils.bitIsSet(checkType, 2097152L)) {

                if (params.notExists("is_mas")) {
                    if (params.existsAndNotEmpty("is_bonded")) {
                        checkIsBonded(params, dataRow);
                    }
                } else {
                    checkIsBondedMas(params, dataRow);
                }
            }

            // Delegates a check of mtrl_spcl against values 2 and 3 to checkHelper.checkStat.
            if (CoreUtils.bitIsSet(checkType, 16777216L)) {
                checkHelper.checkStat(dataRow, "mtrl_code", "mtrl_spcl", 2, 3);
            }

            // Prevents a material from being paired with itself. Example: not_equal_value "M1" on
            // a row whose mtrl_code is "M1" throws bs.msg.0612. An absent or empty not_equal_value
            // skips the rule.
            if (CoreUtils.bitIsSet(checkType, 33554432L)) {
                if (params.existsAndNotEmpty("not_equal_value")) {
                    String notEqualValue = params.getString("not_equal_value");
                    if (mtrlCode.equals(notEqualValue)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0612", mtrlCode, notEqualValue));
                    }
                }
            }

            // Three stock lookups write stock_qty: quality status 2, quality status 3, and any
            // status. Each overwrites the last, so when several of these bits are set, the
            // any-status figure (268435456) wins.
            if (CoreUtils.bitIsSet(checkType, 67108864L)) {
                getStockQty(dataRow, 2);
            }
            if (CoreUtils.bitIsSet(checkType, 134217728L)) {
                getStockQty(dataRow, 3);
            }
            if (CoreUtils.bitIsSet(checkType, 268435456L)) {
                getStockQty(dataRow);
            }
            // Needs a bs_mn_opts row for the params' material and mn_code that has a real SKU, and
            // a positive sku_mn_qty. The CASE turns a null or empty sku_code into '-', and '-' is
            // then excluded. The null assertion has to come first, because the next assertion
            // reads row.
            if (CoreUtils.bitIsSet(checkType, 536870912L)) {
                String sql = "select x.sku_mn_qty from bs_mn_opts x where x.org_code=:org_code and x.mtrl_code=:mtrl_code \n" +
                "and x.mn_code=:mn_code and case when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <>N'-'";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                BusinessAssertion.isFalse(row == null,
                    messageHelper.getAsFormat("mes.msg.0105", params.getString("mn_code"),
                        params.getString("mtrl_code")));
                BusinessAssertion.isFalse(NumberUtils.lessEqual(row.getNumeric("sku_mn_qty"), BigDecimal.ZERO),
                    messageHelper.getAsFormat("mes.msg.0106", params.getString("mn_code"),
                        params.getString("mtrl_code")));
            }
            // Same SKU filter, applied to the work order's bs_mo_mtrlloc rows. The rule only
            // requires that one such row exists.
            if (CoreUtils.bitIsSet(checkType, 1073741824L)) {
                String sql = "select 1 from bs_mo_mtrlloc x where x.org_code = :org_code and x.mtrl_code=:mtrl_code \n" +
                "and x.mo_code=:mo_code and case when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <>N'-'";
                Boolean flag = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isTrue(flag,
                    messageHelper.getAsFormat("mes.msg.0107", params.getString("mo_code"),
                        params.getString("mtrl_code")));
            }
            // Runs the same query as the 536870912 bit, but reports failures under message keys
            // 0108 and 0109.
            if (CoreUtils.bitIsSet(checkType, 2147483648L)) {
                String sql = "select x.sku_mn_qty from bs_mn_opts x \n"
                + "where x.org_code = :org_code and x.mtrl_code = :mtrl_code and x.mn_code=:mn_code and case \n"
                + "when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <>N'-'";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                BusinessAssertion.isFalse(row == null,
                    messageHelper.getAsFormat("mes.msg.0108", params.getString("mn_code"),
                        params.getString("mtrl_code")));
                BusinessAssertion.isFalse(
                    NumberUtils.lessEqual(row.getNumeric("sku_mn_qty"), BigDecimal.ZERO),
                    messageHelper.getAsFormat("mes.msg.0109", params.getString("mn_code"),
                        params.getString("mtrl_code")));
            }
            // Copies wms_bs_mtrl.is_bonded into dataRow as wms_bs_mtrl_is_bonded, defaulting to
            // "n".
            if (CoreUtils.bitIsSet(checkType, 4294967296L)) {
                getWmsBsMtrlIsBond(dataRow);
            }
            // Copies wms_bs_mtrl.enable_oqc into dataRow as wms_bs_mtrl_enable_oqc, defaulting to
            // "n".
            if (CoreUtils.bitIsSet(checkType, 34359738368L)) {
                getWmsBsMtrlEnableQqc(dataRow);
            }

            // Requires the material to be placed on the work order in bs_mo_mtrlloc.
            if (CoreUtils.bitIsSet(checkType, 8589934592L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"},
                    3L);
                String querySql =
                "select 1 from bs_mo_mtrlloc a \nwhere a.org_code=:org_code and a.mo_code =:mo_code and a.mtrl_code =:mtrl_code";
                String errorMessage = messageHelper.getAsFormat("wms.msg.0414",
                    params.getString("mtrl_code"), params.getString("mo_code"));
                BusinessAssertion.isTrue(masterDaoHelper.hasData(querySql, params), errorMessage);
            }

            // Requires a bs_mn_mtrl row. Its mn_code column is bound from the mo_code parameter,
            // so callers pass the document number as mo_code.
            if (CoreUtils.bitIsSet(checkType, 17179869184L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"},
                    3L);
                String querySql =
                "select 1 from bs_mn_mtrl a \nwhere a.org_code=:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code";
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412",
                    params.getString("mtrl_code"), params.getString("mo_code"));
                BusinessAssertion.isTrue(masterDaoHelper.hasData(querySql, params), errorMessage);
            }

            // Refuses a material equal to the product being built. Both codes go into the message
            // under their own column labels. Without a prod_code key the rule is skipped.
            if (CoreUtils.bitIsSet(checkType, 137438953472L)) {
                if (params.exists("prod_code") && StringUtils.equals(params.getString("prod_code"),
                    dataRow.getString("mtrl_code"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.0800",
                        messageHelper.getColumn("mtrl_code"), dataRow.getObject("mtrl_code"),
                        messageHelper.getColumn("prod_code"), params.getObject("prod_code"));
                    throw new BusinessException(msg);
                }
            }

            // Refuses a replacement material equal to the current one. repl_bef only swaps the
            // order of the two label/value pairs in bs.msg.0800; the condition is the same either
            // way.
            if (CoreUtils.bitIsSet(checkType, 274877906944L)) {
                if (params.exists("repl_mtrl_code") && StringUtils.equals(params.getString("repl_mtrl_code"),
                    dataRow.getString("mtrl_code"))) {
                    String msg = null;
                    if (params.notExists("repl_bef")) {
                        msg = messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("mtrl_code"),
                            dataRow.getObject("mtrl_code"), messageHelper.getColumn("repl_mtrl_code"),
                            params.getObject("repl_mtrl_code"));
                    } else {
                        msg = messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("repl_mtrl_code"),
                            params.getObject("repl_mtrl_code"), messageHelper.getColumn("mtrl_code"),
                            dataRow.getObject("mtrl_code"));
                    }
                    throw new BusinessException(msg);
                }
            }

            // Compares two params values, main_code and mtrl_code, with no database access. The
            // mtrl_code value is shown under the repl_mtrl_code label.
            if (CoreUtils.bitIsSet(checkType, 70368744177664L)) {
                checkHelper.checkParams(params, new String[] {"mtrl_code", "main_code"},
                    3L);
                if (StringUtils.equals(params.getString("main_code"), params.getString("mtrl_code"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("repl_mtrl_code"),
                        params.getObject("mtrl_code"), messageHelper.getColumn("main_code"),
                        params.getObject("main_code"));
                    throw new BusinessException(msg);
                }
            }

            // Same test as the 137438953472 bit, but the material is labelled as repl_mtrl_code in
            // the message.
            if (CoreUtils.bitIsSet(checkType, 549755813888L)) {
                if (params.exists("prod_code") && StringUtils.equals(params.getString("prod_code"),
                    dataRow.getString("mtrl_code"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.0800",
                        messageHelper.getColumn("repl_mtrl_code"), dataRow.getObject("mtrl_code"),
                        messageHelper.getColumn("prod_code"), params.getObject("prod_code"));
                    throw new BusinessException(msg);
                }
            }

            // Fails when the material is already a main (is_main 'y') placement on the work order.
            if (CoreUtils.bitIsSet(checkType, 2199023255552L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"},
                    3L);
                String sql = "select 1 from bs_mo_mtrlloc where org_code =:org_code"
                + " and mo_code =:mo_code and mtrl_code =:mtrl_code and is_main = 'y'";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("bs.msg.0957", params.getString("mtrl_code")));
            }

            // Fails when any placement on the work order names this material as its main_code,
            // meaning it already has substitutes under it.
            if (CoreUtils.bitIsSet(checkType, 4398046511104L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"},
                    3L);
                String sql = "select 1 \n"
                + "from bs_mo_mtrlloc x\n"
                + "where x.mo_code=:mo_code\n"
                + "and x.org_code=:org_code and x.main_code =:mtrl_code ";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("bs.msg.2401", params.getString("mtrl_code"), params.getString("mo_code")));
            }

            // Fails when the material is itself a complex material header in bs_complex_mtrl_hd.
            if (CoreUtils.bitIsSet(checkType, 8796093022208L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code"},
                    3L);
                String sql = "select 1 from bs_complex_mtrl_hd x where x.org_code=:org_code and x.complex_mtrl_code=:mtrl_code ";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("bs.msg.2402", params.getString("mtrl_code")));
            }

            // Requires the material to sit under main_code in some BOM of prod_code, joined
            // through bom_id.
            if (CoreUtils.bitIsSet(checkType, 17592186044416L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "prod_code", "main_code", "mtrl_code"}, 3L);
                String sql = "select 1 from bs_bom x,bs_bom_mtrl y \n"
                + "where x.bom_id=y.bom_id \n"
                + "and x.org_code=:org_code\n"
                + "and x.prod_code=:prod_code\n"
                + "and y.main_code=:main_code\n"
                + "and y.mtrl_code=:mtrl_code\n ";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2676", params.getString("main_code"), params.getString("mtrl_code"), params.getString("prod_code")));
            }

            // The first query needs at least one main placement with a non-empty point_str, and
            // length(null) is not > 0. The second groups those same rows by main_code and needs
            // some group with more than one row. Example: two rows with main_code M1 pass; one row
            // each for M1 and M2 fail with bs.msg.2423.
            if (CoreUtils.bitIsSet(checkType, 35184372088832L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "pl_code", "mtrl_code"}, 3L);
                String sql = "select 1\n" +
                    "from bs_mo_mtrlloc x\n" +
                    "where x.mo_code=:mo_code\n" +
                    "and x.pl_code=:pl_code\n" +
                    "and x.is_main='y'\n" +
                    "and length(point_str)>0\n" +
                    "and x.mtrl_code=:mtrl_code\n" +
                    "and x.org_code=:org_code\n";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2424", params.getString("mtrl_code")));
                sql = "select 1\n" +
                "from bs_mo_mtrlloc x\n" +
                "where x.mo_code=:mo_code\n" +
                "and x.pl_code=:pl_code\n" +
                "and x.is_main='y'\n" +
                "and length(point_str)>0\n" +
                "and x.mtrl_code=:mtrl_code\n" +
                "and x.org_code=:org_code\n" +
                "group by x.main_code\n" +
                "having count(1)>1\n";
                hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2423", params.getString("mtrl_code")));
            }

            // Fails when a placement already pairs this material with main_code.
            if (CoreUtils.bitIsSet(checkType, 281474976710656L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code", "main_code"}, 3L);
                String sql = "select x.main_code,x.mtrl_code \n"
                + "from bs_mo_mtrlloc x\n"
                + "where x.mo_code=:mo_code\n"
                + "and x.org_code=:org_code and x.mtrl_code =:mtrl_code and x.main_code=:main_code ";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                BusinessAssertion.isTrue(row == null, messageHelper.getAsFormat("bs.msg.2418", params.getString("main_code"), params.getString("mtrl_code")));
            }
            // The reverse pair: fails when main_code already appears as a material with this
            // material as its main.
            if (CoreUtils.bitIsSet(checkType, 562949953421312L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code", "main_code"}, 3L);
                String sql = "select x.main_code,x.mtrl_code \n"
                + "from bs_mo_mtrlloc x\n"
                + "where x.mo_code=:mo_code\n"
                + "and x.org_code=:org_code and x.mtrl_code =:main_code and x.main_code=:mtrl_code ";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                BusinessAssertion.isTrue(row == null, messageHelper.getAsFormat("bs.msg.2419", params.getString("mtrl_code"), params.getString("main_code")));
            }
            // Same bit as getSql's stock-summing query. It first requires a bs_mn_mtrl row for the
            // work order. It then builds a bs_mtrl query whose exists( clause stays open until one
            // of the bsp023 branches closes it. Each later clause is appended to the same builder,
            // so every query also carries the earlier conditions.
            if (CoreUtils.bitIsSet(checkType, 1125899906842624L)) {
                StringBuilder getBsMnMtrl = new StringBuilder("select 1 from bs_mn_mtrl where org_code =:org_code and mtrl_code =:mtrl_code and mn_code =:mo_code\n");
                if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0412", params.getString("mtrl_code"),
                        params.getString("mo_code")));
                }

                getBsMnMtrl = new StringBuilder("select 1 from bs_mtrl\n" +
                    "\n" +
                    "where bs_mtrl.mtrl_code =:mtrl_code\n" +
                    "and bs_mtrl.org_code=:org_code \n" +
                    "and bs_mtrl.is_valid='y'\n" +
                    "and exists(select 1 from bs_mn_mtrl x where bs_mtrl.org_code=x.org_code and bs_mtrl.mtrl_code=x.mtrl_code\n" +
                    "and x.mn_code=:mo_code\n");
                // bsp023_y needs tn_qty > 0 and bsp023_n needs tn_qty_s > 0, each on a material
                // that is also is_valid 'y'. With neither key, the clause is only closed and
                // nothing is queried at this step.
                if (params.existsAndNotNull("bsp023_y")) {
                    getBsMnMtrl.append("and tn_qty>0) ");
                    if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0413", params.getString("mtrl_code"),
                            params.getString("mo_code")));
                    }
                } else if (params.existsAndNotNull("bsp023_n")) {
                    getBsMnMtrl.append(" and tn_qty_s>0) ");
                    if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0413", params.getString("mtrl_code"),
                            params.getString("mo_code")));
                    }
                } else {
                    getBsMnMtrl.append(" ) ");
                }
                // Adds a placement requirement and excludes mtrl_spcl 2 and 3. Example: a valid
                // material with mtrl_spcl 3 fails here with wms.msg.0414, even though it is placed
                // on the order.
                if (params.existsAndNotNull("aphase_type")) {
                    getBsMnMtrl.append("and exists(select 1 from bs_mo_mtrlloc x where bs_mtrl.org_code=x.org_code and bs_mtrl.mtrl_code=x.mtrl_code and x.mo_code=:mo_code) and bs_mtrl.mtrl_spcl not in (2,3)");
                    if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", params.getString("mtrl_code"),
                            params.getString("mo_code")));
                    }
                }
                // For mtrl_spcl 4, passes only when :first_bom_side equals :bom_side; any other
                // mtrl_spcl passes. Both values are bound from params, so they must be present
                // whenever abom_side is set.
                if (params.existsAndNotNull("abom_side")) {
                    getBsMnMtrl.append("and 1=case when bs_mtrl.mtrl_spcl<>4 then 1 \n" +
                        "when :first_bom_side=:bom_side then 1 \n" +
                        "else 0 end");
                    if (!masterDaoHelper.hasData(String.valueOf(getBsMnMtrl), params)) {
                        // The opposite side is named in the message: bom_side 1 gives 2, 2 gives
                        // 1, and anything else gives 0.
                        int bomSide = 0;
                        if (params.getInt("bom_side") == 1) {
                            bomSide = 2;
                        } else if (params.getInt("bom_side") == 2) {
                            bomSide = 1;
                        }
                        // Loads the work order (checkData mode 1L) for its wplan_code and copies
                        // bom_side values from it into params with BsUtils.copyNotBlankValue,
                        // before the exception is built.
                        DataRow moDb = checkHelper.checkData("bs_mo", params, 1L);
                        BsUtils.copyNotBlankValue(moDb, params, "bom_side", "first_bom_side");
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0714", params.getString("mtrl_code"),
                            columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl")),
                            moDb.getString("wplan_code"),
                            columnMapHelper.getColumnValueName("bom_side", bomSide)));
                    }
                }
                // Receives params, not dataRow, so the order check reads org_code, mtrl_code and
                // mo_code from the request.
                isMtrlCodeByMoCodeCheck(params);
                // Fills the null sum from getSql's subquery with zero, so a material with no
                // qualifying stock reports 0.
                if (dataRow.existsAndIsEmpty("stock_qty")) {
                    dataRow.setNumeric("stock_qty", BigDecimal.ZERO);
                }

            }

            // Requires domain_type 1. Both the material code and the domain_type value pass
            // through columnMapHelper for the message.
            if (CoreUtils.bitIsSet(checkType, 2251799813685248L)) {
                if (dataRow.getInt("domain_type") != 1) {
                    String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.get("column.mtrl_code"), columnMapHelper.getColumnValueName("mtrl_code", dataRow.getString("mtrl_code")),
                        messageHelper.get("column.domain_type"), columnMapHelper.getColumnValueName("domain_type", dataRow.getString("domain_type")));
                    throw new BusinessException(message);
                }

            }

            // Replaces stock_qty with the store-level figure from the LPN stock service. org_code,
            // store_code and mtrl_code come from params, not dataRow.
            if (CoreUtils.bitIsSet(checkType, 288230376151711744L)) {
                DataRow masParams = new DataRowImpl();
                masParams.setString("org_code", params.getString("org_code"));
                masParams.setString("store_code", params.getString("store_code"));
                masParams.setString("mtrl_code", params.getString("mtrl_code"));
                DataRow storeQtyRow = bsLpnStockService.selectMtrlStockQtys(masParams);
                dataRow.setNumeric("stock_qty", storeQtyRow.getNumeric("stock_qty"));
            }
            // Requires a placement on the work order, optionally narrowed by line, device,
            // sub-position or position.
            if (CoreUtils.bitIsSet(checkType, 9007199254740992L)) {
                checkMtrlInBsMoMtrllocSmt(params);
            }
            // The material's mtrl_spcl must equal the main_spcl passed in. Example: mtrl_spcl 2
            // against main_spcl 3 fails, with the name of value 2 in the message.
            if (CoreUtils.bitIsSet(checkType, 18014398509481984L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "main_spcl"}, 3L);
                int mtrlSpcl = dataRow.getInt("mtrl_spcl");
                int mainSpcl = params.getInt("main_spcl");
                if (mtrlSpcl != mainSpcl) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2425", dataRow.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl)));
                }
            }
            // Fails when the material is already a main placement at that work position on the
            // order.
            if (CoreUtils.bitIsSet(checkType, 36028797018963968L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "mtrl_code", "wp_code"}, 3L);
                String sql = "select 1 \n"
                + "from bs_mo_mtrlloc x\n"
                + "where x.mo_code=:mo_code\n"
                + "and x.org_code=:org_code and x.mtrl_code =:mtrl_code and x.wp_code=:wp_code and x.is_main='y'";
                Boolean hasData = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("bs.msg.2627", params.getString("mtrl_code"),
                    params.getString("wp_code"), params.getString("mo_code")));
            }
            // Needs at least one placement of the material on the order (bs.msg.2634), and then at
            // least one of them with is_main 'y' (bs.msg.3756).
            if (CoreUtils.bitIsSet(checkType, 72057594037927936L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"}, 3L);
                String querySql = "select is_main from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code =:mo_code and a.mtrl_code =:mtrl_code";
                DataTable mtrllocDable = masterDaoHelper.select(querySql, params);
                BusinessAssertion.isFalse(mtrllocDable.isEmpty(), messageHelper.getAsFormat("bs.msg.2634",
                    params.getString("mtrl_code"), params.getString("mo_code")));
                boolean flag = mtrllocDable.stream().anyMatch(row -> "y".equals(row.getString("is_main")));
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.3756",
                    params.getString("mtrl_code"), params.getString("mo_code")));
            }
            // Needs a placement at the given work position. The is_main requirement only applies
            // when wp_adjust is "y".
            if (CoreUtils.bitIsSet(checkType, 144115188075855872L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "mtrl_code", "wp_code"}, 3L);
                String sql = "select is_main \n"
                + "from bs_mo_mtrlloc x\n"
                + "where x.mo_code=:mo_code\n"
                + "and x.org_code=:org_code and x.mtrl_code =:mtrl_code and x.wp_code=:wp_code";
                DataTable mtrllocDable = masterDaoHelper.select(sql, params);
                BusinessAssertion.isFalse(mtrllocDable.isEmpty(), messageHelper.getAsFormat("bs.msg.2629",
                    params.getString("mtrl_code"), params.getString("wp_code"), params.getString("mo_code")));
                if (params.existsAndNotEmpty("wp_adjust") && "y".equals(params.getString("wp_adjust"))) {
                    boolean flag = mtrllocDable.stream().anyMatch(row -> "y".equals(row.getString("is_main")));
                    BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.3756",
                        params.getString("mtrl_code"), params.getString("mo_code")));
                }

            }
            // The inner joins require the work order and a bs_mo_mtrlloc_mas row, so a placement
            // without its mas row fails the same way as no placement.
            if (CoreUtils.bitIsSet(checkType, 576460752303423488L)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "mtrl_code", "wp_code"}, 3L);
                String sql = "select x.*,bmm.auto_mp ,bmm.auto_ld ,bmm.assy_seq \n"
                + "from bs_mo_mtrlloc x \n"
                + "inner join bs_mo y on x.org_code=y.org_code and x.mo_code=y.mo_code\n"
                + "inner join bs_mo_mtrlloc_mas bmm on bmm.mtrlloc_id =x.mtrlloc_id\n"
                + "where x.mtrl_code=:mtrl_code\n"
                + "and x.wp_code=:wp_code\n"
                + "and y.mo_code=:mo_code\n"
                + "and x.org_code =:org_code\n";
                DataRow hasData = masterDaoHelper.selectOne(sql, params);
                if (hasData == null)
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2629",
                        params.getString("mtrl_code"), params.getString("wp_code"), params.getString("mo_code")));
            }
            // Fills dataRow with the material's store and location from a bs_storeloc_mtrl row of
            // class 2 or 3. When none exists, both are cleared to null, so earlier values in
            // dataRow do not survive. Binds from dataRow.
            if (CoreUtils.bitIsSet(checkType, 1152921504606846976L)) {
                String sql = "select bs_storeloc_mtrl.* from bs_storeloc_mtrl where org_code =:org_code and mtrl_code =:mtrl_code and storeloc_class in (2,3)";
                DataRow storelocMtrl = masterDaoHelper.selectOne(sql, dataRow);
                if (storelocMtrl != null) {
                    dataRow.setString("store_code", storelocMtrl.getString("store_code"));
                    dataRow.setString("storeloc_code", storelocMtrl.getString("storeloc_code"));
                } else {
                    dataRow.setString("store_code", null);
                    dataRow.setString("storeloc_code", null);
                }
            }
            // Checks whether this mtrl_spcl may be added to the order's placements; see
            // checkMtrlSpclNotExistMtrlloc.
            if (CoreUtils.bitIsSet(checkType, 2305843009213693952L)) {
                checkMtrlSpclNotExistMtrlloc(params, dataRow);
            }

            // Fails only when the mas row for this order, position and material has auto_ld "y". A
            // missing row or a missing flag passes. org_code and mtrl_code come from dataRow.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.AUTO_LD_IS_NOT)) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", dataRow.getString("org_code"));
                checkParams.setString("mo_code", params.getString("mo_code"));
                checkParams.setString("wp_code", params.getString("wp_code"));
                checkParams.setString("mtrl_code", dataRow.getString("mtrl_code"));
                String sql = "select bmm.* \n" +
                    "from bs_mo_mtrlloc x \n" +
                    "inner join bs_mo y on x.org_code=y.org_code and x.mo_code=y.mo_code\n" +
                    "inner join bs_mo_mtrlloc_mas bmm on bmm.mtrlloc_id =x.mtrlloc_id\n" +
                    "where x.org_code=:org_code \n" +
                    "and x.mtrl_code=:mtrl_code\n" +
                    "and x.wp_code=:wp_code\n" +
                    "and y.mo_code=:mo_code\n";
                DataRow row = masterDaoHelper.selectOne(sql, checkParams);
                if (row != null && row.existsAndNotEmpty("auto_ld") && "y".equals(row.getString("auto_ld"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2747", dataRow.getString("mtrl_code"),
                        checkParams.getString("mo_code"), checkParams.getString("wp_code")));
                }
            }
            // The inverse of an existence check: fails when the material already has a qc_mtrl
            // row.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.IS_NOT_EXIT_QC_MTRL)) {
                String sql = "select 1 from qc_mtrl where org_code = :org_code and  mtrl_code= :mtrl_code ";
                Boolean flag = masterDaoHelper.hasData(sql, params);
                BusinessAssertion.isTrue(!flag, checkHelper.getColumnExistsMsg(params, new String[] {"mtrl_code", "org_code"}));
            }
            // Uses the _t parameters for order and position, bound alongside dataRow's org_code
            // and mtrl_code in a separate row.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.MTRL_CODE_EXIST_MTRLLOC)) {
                checkHelper.checkParams(params, new String[] {"mo_code_t", "wp_code_t"}, 3L);
                String sql = "select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:mo_code_t and x.wp_code=:wp_code_t and x.mtrl_code=:mtrl_code";
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", dataRow.getString("org_code"));
                p.setObject("mtrl_code", dataRow.getString("mtrl_code"));
                p.setObject("mo_code_t", params.getString("mo_code_t"));
                p.setObject("wp_code_t", params.getString("wp_code_t"));
                boolean hasData = masterDaoHelper.hasData(sql, p);
                if (!hasData) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2649",
                        dataRow.getString("mtrl_code"), params.getString("mo_code_t"), params.getString("wp_code_t")));
                }
            }
            // The condition is always the same; is_exce_doc "y" only switches the message from
            // bs.msg.2656 to bs.msg.2667.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.EXISTS_BS_MN_MTRL)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mn_code"}, 3L);
                String querySql = "select 1 from bs_mn_mtrl a \n"
                + "where a.org_code=:org_code and a.mn_code =:mn_code and a.mtrl_code =:mtrl_code";
                String errorMessage = "";
                if (params.existsAndNotEmpty("is_exce_doc") && "y".equals(params.getString("is_exce_doc"))) {
                    errorMessage = messageHelper.getAsFormat("bs.msg.2667", params.getString("mtrl_code"), params.getString("mn_code"));
                } else {
                    errorMessage = messageHelper.getAsFormat("bs.msg.2656", params.getString("mtrl_code"), params.getString("mn_code"));
                }
                BusinessAssertion.isTrue(masterDaoHelper.hasData(querySql, params), errorMessage);
            }
            // Requires at least one SPC standard row for the material, bound from dataRow.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.EXISTS_BS_SPC_STD)) {
                String sql = "select 1 from bs_spc_std where org_code=:org_code and mtrl_code=:mtrl_code";
                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.2695", dataRow.getString("mtrl_code"), dataRow.getString("org_code")));
            }
            // Checks, for placements and bs_mn_mtrl rows created between date1 and date2 under
            // main_code: that placements exist, that some are at wp_code_t, that one of those is
            // lpn_mtrl_code, and that the bs_mn_mtrl rows include lpn_mtrl_code with a positive
            // quantity. The two branches run the same steps; is_upper_feed only selects another
            // set of message keys.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.EXISTS_MTRLLOC_AND_BS_MN_MTRL)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mo_code_t", "ph_code_t", "lpn_mtrl_code", "wp_code_t", "main_code", "date1", "date2"}, 3L);
                String orgCode = params.getString("org_code");
                String mainCode = params.getString("main_code");
                String phCodeT = params.getString("ph_code_t");
                String moCodeT = params.getString("mo_code_t");
                String wpCodeT = params.getString("wp_code_t");
                String lpnMtrlCode = params.getString("lpn_mtrl_code");
                String sql = "select mtrl_code,wp_code from bs_mo_mtrlloc  \n" +
                "  where org_code=:org_code \n" +
                "    and mo_code=:mo_code_t \n" +
                "    and main_code=:main_code \n" +
                "    and created_date between :date1 and :date2";
                DataTable mtrllocTable = masterDaoHelper.select(sql, params);
                if (params.existsAndNotEmpty("is_upper_feed")) {
                    BusinessAssertion.isTrue(mtrllocTable.isNotEmpty(), messageHelper.getAsFormat("bs.msg.3720", mainCode, moCodeT));
                    List<DataRowImpl> collect = mtrllocTable.stream().filter(row -> row.getString("wp_code").equals(wpCodeT)).collect(Collectors.toList());
                    BusinessAssertion.isFalse(collect.isEmpty(), messageHelper.getAsFormat("bs.msg.3726", mainCode, wpCodeT, moCodeT));
                    boolean lpnMtrlBool = collect.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode));
                    BusinessAssertion.isTrue(lpnMtrlBool, messageHelper.getAsFormat("bs.msg.3721", mainCode, lpnMtrlCode, moCodeT));
                    sql = "select mtrl_code,tn_qty,tn_qty_s from bs_mn_mtrl  \n" +
                    "  where org_code=:org_code \n" +
                    "    and mn_code=:mo_code_t \n" +
                    "    and main_code=:main_code \n" +
                    "    and created_date between :date1 and :date2";
                    DataTable mnMtrlTable = masterDaoHelper.select(sql, params);
                    BusinessAssertion.isTrue(mnMtrlTable.isNotEmpty(), messageHelper.getAsFormat("bs.msg.3722", mainCode, moCodeT));
                    // bsp0001 of phase ph_code_t decides the quantity column. Example: with 0, a
                    // row for lpn_mtrl_code with tn_qty 0 and tn_qty_s 5 fails; with any other
                    // value, that same row passes.
                    int p13 = bsPhasePrmService.getInt(orgCode, phCodeT, "bsp0001", true);
                    if (p13 == 0) {
                        boolean tnQtyBool = mnMtrlTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode) && NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
                        BusinessAssertion.isTrue(tnQtyBool, messageHelper.getAsFormat("bs.msg.3723", mainCode, lpnMtrlCode, moCodeT));
                    } else {
                        boolean tnQtyBool = mnMtrlTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode) && NumberUtils.greater(row.getNumeric("tn_qty_s"), BigDecimal.ZERO));
                        BusinessAssertion.isTrue(tnQtyBool, messageHelper.getAsFormat("bs.msg.3724", mainCode, lpnMtrlCode, moCodeT));
                    }
                } else {

                    BusinessAssertion.isTrue(mtrllocTable.isNotEmpty(), messageHelper.getAsFormat("bs.msg.3715", mainCode, moCodeT));
                    List<DataRowImpl> collect = mtrllocTable.stream().filter(row -> row.getString("wp_code").equals(wpCodeT)).collect(Collectors.toList());
                    BusinessAssertion.isFalse(collect.isEmpty(), messageHelper.getAsFormat("bs.msg.3725", mainCode, wpCodeT, moCodeT));
                    boolean lpnMtrlBool = collect.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode));
                    BusinessAssertion.isTrue(lpnMtrlBool, messageHelper.getAsFormat("bs.msg.3716", mainCode, lpnMtrlCode, moCodeT));
                    sql = "select mtrl_code,tn_qty,tn_qty_s from bs_mn_mtrl  \n" +
                    "  where org_code=:org_code \n" +
                    "    and mn_code=:mo_code_t \n" +
                    "    and main_code=:main_code \n" +
                    "    and created_date between :date1 and :date2";
                    DataTable mnMtrlTable = masterDaoHelper.select(sql, params);
                    BusinessAssertion.isTrue(mnMtrlTable.isNotEmpty(), messageHelper.getAsFormat("bs.msg.3717", mainCode, moCodeT));
                    int p13 = bsPhasePrmService.getInt(orgCode, phCodeT, "bsp0001", true);
                    if (p13 == 0) {
                        boolean tnQtyBool = mnMtrlTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode) && NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
                        BusinessAssertion.isTrue(tnQtyBool, messageHelper.getAsFormat("bs.msg.3718", mainCode, lpnMtrlCode, moCodeT));
                    } else {
                        boolean tnQtyBool = mnMtrlTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(lpnMtrlCode) && NumberUtils.greater(row.getNumeric("tn_qty_s"), BigDecimal.ZERO));
                        BusinessAssertion.isTrue(tnQtyBool, messageHelper.getAsFormat("bs.msg.3719", mainCode, lpnMtrlCode, moCodeT));
                    }
                }
            }
            // The loaded material is treated as the main code: its mtrl_code is bound as
            // :main_code and must have lpn_mtrl_code under it at the position. lpn is only shown
            // in the error text.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.MAIN_CODE_BELONG_TO_LPN)) {
                checkHelper.checkParams(params, new String[] {"org_code", "lpn_mtrl_code", "mo_code", "wp_code", "lpn"}, 3L);
                String sql = "select 1 from bs_mo_mtrlloc bm \n" +
                    "where bm.main_code=:main_code and bm.org_code=:org_code and bm.mo_code=:mo_code and bm.wp_code=:wp_code \n" +
                    "and bm.mtrl_code=:lpn_mtrl_code";
                DataRow p = new DataRowImpl();
                p.setString("org_code", params.getString("org_code"));
                p.setString("mo_code", params.getString("mo_code"));
                p.setString("wp_code", params.getString("wp_code"));
                p.setString("main_code", dataRow.getString("mtrl_code"));
                p.setString("lpn_mtrl_code", params.getString("lpn_mtrl_code"));
                DataRow row = masterDaoHelper.selectOne(sql, p);
                if (row == null) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0888", dataRow.getString("mtrl_code"),
                        params.getString("mo_code"), params.getString("wp_code"), params.getString("lpn")));
                }
            }
            // Same rule as the previous bit, with page_mtrl_code as the component.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.MAIN_CODE_BELONG_TO_MTRL)) {
                checkHelper.checkParams(params, new String[] {"org_code", "page_mtrl_code", "mo_code", "wp_code"}, 3L);
                String sql = "select 1 from bs_mo_mtrlloc bm \n" +
                    "where bm.main_code=:main_code and bm.org_code=:org_code and bm.mo_code=:mo_code and bm.wp_code=:wp_code \n" +
                    "and bm.mtrl_code=:page_mtrl_code";
                DataRow p = new DataRowImpl();
                p.setString("org_code", params.getString("org_code"));
                p.setString("mo_code", params.getString("mo_code"));
                p.setString("wp_code", params.getString("wp_code"));
                p.setString("main_code", dataRow.getString("mtrl_code"));
                p.setString("page_mtrl_code", params.getString("page_mtrl_code"));
                DataRow row = masterDaoHelper.selectOne(sql, p);
                if (row == null) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0889", dataRow.getString("mtrl_code"),
                        params.getString("mo_code"), params.getString("wp_code"), params.getString("page_mtrl_code")));
                }
            }
            // Here mtrl_code is the main and mtrl_mtrl_code the component, both taken from params.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.EXISTS_MTRL_AND_MAIN_IN_BS_MO_MTRLLOC)) {
                checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mtrl_mtrl_code", "mo_code"}, 3L);
                String querySql =
                "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code =:mo_code and mtrl_code =:mtrl_mtrl_code and main_code=:mtrl_code";
                Boolean hasData = masterDaoHelper.hasData(querySql, params);
                BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.3757", params.getString("mtrl_mtrl_code"),
                    params.getString("mtrl_code"), params.getString("mo_code")));
            }
            // Needs the material to have been issued to the order recently through an online
            // location on the given switch device.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.LPN_LOC_EXISTS_MTRL_CODE)) {
                checkBsMnLpnLocExistsMtrl(params, dataRow);
            }

            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMtrl.MTRL_EXISTS_MO_OUT_LPN)) {

                // Builds the query from a copy of params. With start_date given, end_date must
                // also be present for the date range. The first outgoing LPN (lpn_out_stat 1)
                // found satisfies the rule.
                DataRow queryParams = DataRowImpl.create().addAll(params);
                String querySql = "select * from bs_mn_lpn where org_code =:org_code and mtrl_code = :mtrl_code \n" +
                    " and mn_code =:mo_code and lpn_out_stat = 1 \n";

                if (queryParams.existsAndNotEmpty("start_date")) {
                    querySql += "and mn_out_date between :start_date and :end_date \n";
                }
                DataRow bsMnLpnRow = masterDaoHelper.selectOne(querySql,
                    queryParams);
                if (bsMnLpnRow == null) {
                    throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.2422",
                            checkHelper.getColumnNameAndValue(params, new String[] {"mo_code", "mtrl_code"})));
                }
            }
        }
    }

    /**
     * A material without a wms_bs_mtrl row is reported as not bonded ("n").
     */
    private void getWmsBsMtrlIsBond(DataRow dataRow) {
        DataRow row = checkHelper.checkData("wms_bs_mtrl", dataRow, 0L);
        String isBonded = row == null ? "n" : row.getString("is_bonded");
        dataRow.setString("wms_bs_mtrl_is_bonded", isBonded);
    }

    /**
     * The flag is read from enable_oqc and stored under wms_bs_mtrl_enable_oqc. A missing row
     * gives "n".
     */
    private void getWmsBsMtrlEnableQqc(DataRow dataRow) {
        DataRow row = checkHelper.checkData("wms_bs_mtrl", dataRow, 0L);
        String enableQqc = row == null ? "n" : row.getString("enable_oqc");
        dataRow.setString("wms_bs_mtrl_enable_oqc", enableQqc);
    }

    /**
     * Passes org_code, mtrl_code and the quality status to the stock service on a fresh row, then
     * copies stock_qty from that row back into dataRow.
     */
    private void getStockQty(DataRow dataRow, int qltyStat) {
        DataRow queryStockQtyParams = new DataRowImpl();
        queryStockQtyParams.setInt("qlty_stat", qltyStat);
        BsUtils.setColumnCodeAndValueFromRow(queryStockQtyParams, dataRow, new String[] {"org_code", "mtrl_code"});
        bsLpnStockService.getStockQty(queryStockQtyParams);
        BsUtils.setColumnCodeAndValueFromRow(dataRow, queryStockQtyParams, new String[] {"stock_qty"});
    }

    /**
     * Same as the overload above, but with no qlty_stat, so the service call carries no quality
     * filter.
     */
    private void getStockQty(DataRow dataRow) {
        DataRow queryStockQtyParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(queryStockQtyParams, dataRow, new String[] {"org_code", "mtrl_code"});
        bsLpnStockService.getStockQty(queryStockQtyParams);
        BsUtils.setColumnCodeAndValueFromRow(dataRow, queryStockQtyParams, new String[] {"stock_qty"});
    }


    /**
     * A missing wms_bs_mtrl row counts as "n". The material's flag must equal params' is_bonded
     * exactly. Example: no row and is_bonded "y" throws bs.msg.0551.
     */
    private void checkIsBonded(DataRow params, DataRow dataRow) {
        String sql = "select is_bonded  from wms_bs_mtrl where org_code =:org_code and  mtrl_code = :mtrl_code";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (null == row) {
            row = DataRowImpl.create();
            row.setString("is_bonded", "n");
        }
        if (!row.getString("is_bonded").equals(params.getString("is_bonded"))) {
            throw new BusinessException(
                messageHelper.getAsFormat("bs.msg.0551", dataRow.getString("mtrl_code")));
        }
    }

    /**
     * Only acts when is_mas is "y". It compares the material's bonded flag, "n" when missing, with
     * the is_bonded flag of the store given by store_code.
     */
    private void checkIsBondedMas(DataRow params, DataRow dataRow) {
        if (params.existsAndNotEmpty("is_mas") && "y".equals(params.getString("is_mas"))) {
            checkHelper.checkParams(params, new String[] {"org_code", "store_code"}, 3L);
            String sql = "select is_bonded  from wms_bs_mtrl where org_code =:org_code and  mtrl_code = :mtrl_code";
            DataRow row = masterDaoHelper.selectOne(sql, params);
            if (null == row) {
                row = DataRowImpl.create();
                row.setString("is_bonded", "n");
            }
            DataRow storeRow = checkHelper.checkData("bs_store", params, 0L);
            if (!row.getString("is_bonded").equals(storeRow.getString("is_bonded"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0869", dataRow.getString("mtrl_code"), storeRow.getString("store_code")));
            }
        }
    }


    /**
     * The left joins return one row per confirmation header, or one row with null header columns
     * when the material has none. An empty result, meaning no such material, also fails the first
     * test, since 0 == 0. Example: headers A (qc y, scfm n) and B (qc y, scfm y) give 0 empty
     * rows, 1 of 2 confirmed, and scfm_code A.
     */
    private void checkDisposeMtrlScfmHd(DataRow dataRow) {
        int scfmIsEmpty = 0;
        int isScfmNum = 0;
        String scfmCode = "";
        String sql = "select bm.mtrl_code,hd.scfm_code,hd.is_qc_scfm,hd.is_scfm  from bs_mtrl bm\n" +
            "left join wms_store_cfm_hd hd on bm.org_code = hd.org_code and bm.mtrl_code = hd.mtrl_code \n" +
            "left join ims_org io on io.org_code = hd.org_code \n" +
            "where bm.org_code =:org_code  and bm.mtrl_code =:mtrl_code";

        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            if (row.existsAndIsNull("scfm_code")) {
                scfmIsEmpty++;
            }
            if (row.existsAndNotEmpty("is_scfm") && "y".equals(row.getString("is_scfm"))) {
                isScfmNum++;
            }
            // Keeps the last header that passed QC confirmation (is_qc_scfm "y") but is not yet
            // stock confirmed (is_scfm "n"). Only that header's code can be written back.
            if (row.existsAndNotEmpty("is_scfm") && row.existsAndNotEmpty("is_qc_scfm")
                && "y".equals(row.getString("is_qc_scfm")) && "n".equals(row.getString("is_scfm"))) {

                scfmCode = row.getString("scfm_code");
            }
        }
        // Three failures are checked in order: no header at all, then every header already
        // confirmed, then no header pending.
        if (scfmIsEmpty == dataTable.size()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0007", dataRow.getString("mtrl_code")));
        }
        if (isScfmNum == dataTable.size()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0373", dataRow.getString("mtrl_code")));
        }
        if (StringUtils.isEmpty(scfmCode)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0427", dataRow.getString("mtrl_code")));
        }
        dataRow.setString("scfm_code", scfmCode);
    }

    /**
     * Only an exact "y" passes. Null or "n" throws bs.msg.3108.
     */
    private void checkMtrlIsLed(DataRow dataRow) {
        String isLed = dataRow.getString("is_led");
        if ("y".equals(isLed))
            return;
        String mtrlCode = dataRow.getString("mtrl_code");
        String msg = messageHelper.getAsFormat("bs.msg.3108", mtrlCode);
        throw new BusinessException(msg);
    }

    /**
     * Requires a placement of the material on the order, narrowed by pl_code, dev_code, sub_code
     * and pos_code when given. Only dev, sub and pos are named in the error text.
     */
    private void checkMtrlInBsMoMtrllocSmt(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "mtrl_code", "mo_code"}, 3L);
        String errorMessage = messageHelper.getAsFormat("wms.msg.0414",
            params.getString("mtrl_code"), params.getString("mo_code"));
        String querySql =
        "select 1 from bs_mo_mtrlloc a \nwhere a.org_code=:org_code and a.mo_code =:mo_code and a.mtrl_code =:mtrl_code";
        StringBuilder sqlBuil = new StringBuilder();
        StringBuilder msgBuil = new StringBuilder();
        sqlBuil.append(querySql);
        if (params.existsAndNotEmpty("pl_code")) {
            sqlBuil.append(" and a.pl_code =:pl_code \n");
        }
        if (params.existsAndNotEmpty("dev_code")) {
            sqlBuil.append(" and a.dev_code =:dev_code \n");
            msgBuil.append(checkHelper.getColumnNameAndValue(params, "dev_code") + messageHelper.get("common.stopsign"));
        }
        if (params.existsAndNotEmpty("sub_code")) {
            sqlBuil.append(" and a.sub_code =:sub_code \n");
            msgBuil.append(checkHelper.getColumnNameAndValue(params, "sub_code") + messageHelper.get("common.stopsign"));
        }
        if (params.existsAndNotEmpty("pos_code")) {
            sqlBuil.append(" and a.pos_code =:pos_code \n");
            msgBuil.append(checkHelper.getColumnNameAndValue(params, "pos_code") + messageHelper.get("common.stopsign"));
        }
        // Each named condition was appended with a trailing stop sign. The substring drops the
        // last character, which removes the final sign when it is one character long. Example:
        // dev_code D1 and pos_code P1 give "mtrl<sign>devLabel D1<sign>posLabel P1".
        boolean needCondMsg = params.existsAndNotEmpty("dev_code") || params.existsAndNotEmpty("sub_code") || params.existsAndNotEmpty("pos_code");
        if (needCondMsg) {
            String extMsg = msgBuil.substring(0, msgBuil.length() - 1);
            extMsg = params.getString("mtrl_code") + messageHelper.get("common.stopsign") + extMsg;
            errorMessage = messageHelper.getAsFormat("wms.msg.0414", extMsg, params.getString("mo_code"));
        }

        boolean hasData = masterDaoHelper.hasData(sqlBuil.toString(), params);
        BusinessAssertion.isTrue(hasData, errorMessage);
    }

    /**
     * Within the order's mo_grp, lists the open orders that still need this material, sorted by
     * planned date. It fails when the given order is in that list but is not the last one, unless
     * the material uses SKUs. Both the work order and the material must exist (checkData mode 1L).
     */
    private void isMtrlCodeByMoCodeCheck(DataRow dataRow) {
        String orgCode = dataRow.getString("org_code");
        String mtrlCode = dataRow.getString("mtrl_code");
        String moCode = dataRow.getString("mo_code");
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("mtrl_code", mtrlCode);
        params.setString("mo_code", moCode);
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        // mo_grp is copied into the same params row that binds the later group queries. Those
        // queries need :mo_grp, :org_code and :mtrl_code.
        params.setObject("mo_grp", bsMo.getObject("mo_grp"));
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);

        String getMoCodeList = "select a.org_code ,a.mo_code ,b.bom_side  from bs_mo a\n" +
        "inner join bs_mo_smt b on a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
        "where a.mo_grp =:mo_grp";

        DataTable moList;
        DataTable dsMn;
        // bsp0001 is read from the order's phase. 0 counts material lines with tn_qty > 0; any
        // other value uses tn_qty_s > 0 to choose the main codes.
        int bsp0001 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", true);
        // With no group on the order, no check is made.
        if (bsMo.isNotNull("mo_grp")) {
            // For mtrl_spcl 4 or 5, the check is skipped when any order in the group has a
            // non-zero bom_side on bs_mo_smt.
            if (4 == bsMtrl.getInt("mtrl_spcl") || 5 == bsMtrl.getInt("mtrl_spcl")) {
                moList = masterDaoHelper.select(getMoCodeList, bsMo);
                for (DataRow row : moList.getRows()) {
                    if (0 != row.getInt("bom_side")) {
                        return;
                    }
                }
            }
            if (0 == bsp0001) {
                String getDsMn = "with tmp_main as (\n  select a.mn_code,a.main_code,c.pbdate    from bs_mn_mtrl a\n    inner join  bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n    inner join bs_mo_sched c on b.org_code=c.org_code and b.mo_code=c.mo_code\n  where b" +
                ".org_code=:org_code  and b.is_over='n' and b.mo_grp=:mo_grp\n    and a.mtrl_code=:mtrl_code and a.tn_qty>0 group by a.mn_code,a.main_code,c.pbdate )\n" +
                "select a.mn_code mo_code,b.pbdate,count(1) cn,max(not_merge) not_merge\n" +
                "from bs_mn_mtrl a \n" +
                "  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\n" +
                "where org_code=:org_code\n" +
                "and tn_qty>0 \n" +
                "group by a.mn_code,a.main_code,b.pbdate\n" +
                "order by b.pbdate";
                dsMn = masterDaoHelper.select(getDsMn, params);
            } else {
                String getDsMn = "with tmp_main as (\n" +
                "  select a.mn_code,a.main_code,c.pbdate  from bs_mn_mtrl a\n" +
                "    inner join  bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n" +
                "    inner join bs_mo_sched c on b.org_code=c.org_code and b.mo_code=c.mo_code\n" +
                "  where b.org_code=:org_code   and b.is_over='n' and b.mo_grp=:mo_grp\n" +
                "    and a.mtrl_code=:mtrl_code and a.tn_qty_s>0 group by a.mn_code,a.main_code,c.pbdate )\n" +
                "select a.mn_code mo_code,b.pbdate,1 cn,max(not_merge) not_merge\n" +
                "from bs_mn_mtrl a \n" +
                "  inner join tmp_main b on a.mn_code=b.mn_code and a.main_code=b.main_code\n" +
                "where org_code=:org_code  and tn_qty>0 group by a.mn_code,a.main_code,b.pbdate  order by b.pbdate ";
                dsMn = masterDaoHelper.select(getDsMn, params);
            }

            // Drops entries marked not_merge "y" or with a count below 1. Looping from the end
            // keeps indices valid while rows are removed.
            for (int i = dsMn.size() - 1; i >= 0; i--) {
                DataRow row = dsMn.get(i);
                if ("y".equals(row.getString("not_merge")) || 1 > row.getInt("cn")) {
                    dsMn.remove(row);
                }
            }
            int num = 0;

            for (DataRow row : dsMn.getRows()) {
                if (row.getString("mo_code").equals(moCode)) {
                    num++;
                    break;
                }
            }

            // Example: remaining orders by pbdate are MO1, MO2, MO3. MO2 fails and MO3 is named in
            // wms.msg.1456, MO3 passes, and MO4 passes because it is not in the list.
            if ((num > 0 && !moCode.equals(dsMn.get(dsMn.size() - 1).getString("mo_code")))) {
                // 物料已超过物料可用数连续工单告警
                if ("y".equals(bsMtrl.getString("is_use_sku"))) {
                    return;
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1456", mtrlCode, dsMn.get(dsMn.size() - 1).getString("mo_code")));
            }
        }
    }

    /**
     * Needs mtrl_code, mo_code and org_code. With pos_code, the material must have mtrl_spcl 1.
     * Without it, mtrl_spcl must not be 1, and the placement rules below apply.
     */
    private void checkMtrlSpclNotExistMtrlloc(DataRow params, DataRow dataRow) {
        checkHelper.checkDataRow(params, new String[] {"mtrl_code", "mo_code", "org_code"}, 3L);
        if (params.existsAndNotEmpty("pos_code")) {
            checkHelper.checkStat(dataRow, "mtrl_code", "mtrl_spcl", 1);
        } else {
            checkHelper.checkStatNot(dataRow, "mtrl_code", "mtrl_spcl", 1);
            // 判断混批，是否是配方
            int mtrlSpcl = dataRow.getInt("mtrl_spcl");
            // 混批
            if (mtrlSpcl == 4) {
                // 获得bs_mo里的is_complex_mo,如果是，报错
                DataRow moParam = DataRowImpl.create();
                moParam.setString("org_code", params.getString("org_code"));
                moParam.setString("mo_code", params.getString("mo_code"));
                // Loads the order (mode 1L) to read is_complex_mo. mtrl_spcl 4 on a complex order
                // is refused; on other orders, mtrl_spcl 4 goes on to the checks below.
                DataRow moDb = checkHelper.checkData("bs_mo", moParam, 1L);
                if ("y".equals(moDb.getString("is_complex_mo"))) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_code", "mtrl_spcl"));
                }
            }
            // 配方直接加入
            else if (mtrlSpcl == 5) {
                return;
            }
            String sql = "select a.*, b.mtrl_name,b.mtrl_desc,b.mtrl_spcl \n"
            + " from bs_mo_mtrlloc a\n"
            + " left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
            + " where a.org_code =:org_code \n"
            + " and a.mo_code =:mo_code \n";
            // Loads every placement on the order with its material's mtrl_spcl. Example: adding an
            // mtrl_spcl 2 material when a placement already has mtrl_spcl 2 throws bs.msg.2431.
            DataTable mtrllocTable = masterDaoHelper.select(sql, params);
            // 判断上料是否存在该mtrl_spcl的物料
            Optional<DataRowImpl> hasDataOpt = mtrllocTable.stream().filter(e -> mtrlSpcl == e.getInt("mtrl_spcl")).findFirst();
            if (hasDataOpt.isPresent()) {
                String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl"));
                String msg = messageHelper.getAsFormat("bs.msg.2431",
                    params.getString("mtrl_code"), mtrlSpclName);
                throw new BusinessException(msg);
            }
            // mtrl_spcl 为 3 时，上料中不能已有 2
            if (mtrlSpcl == 3) {
                hasDataOpt = mtrllocTable.stream().filter(e -> e.getInt("mtrl_spcl") == 2).findFirst();
                if (hasDataOpt.isPresent()) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", 2);
                    String msg = messageHelper.getAsFormat("bs.msg.2439", params.getString("mo_code"), mtrlSpclName);
                    throw new BusinessException(msg);
                }
            }
            // mtrl_spcl 为 2 时，上料中不能已有 3
            else if (mtrlSpcl == 2) {
                hasDataOpt = mtrllocTable.stream().filter(e -> e.getInt("mtrl_spcl") == 3).findFirst();
                if (hasDataOpt.isPresent()) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", 3);
                    String msg = messageHelper.getAsFormat("bs.msg.2439", params.getString("mo_code"), mtrlSpclName);
                    throw new BusinessException(msg);
                }
            }

        }

    }

    /**
     * Checks for an LPN of the material issued to the order (lpn_mp_stat 1, 4 or 6) whose location
     * is on an online slot of swh_dev_code. checkParams uses mode 7L here, where the other checks
     * use 3L.
     */
    private void checkBsMnLpnLocExistsMtrl(DataRow params, DataRow dataRow) {
        checkHelper.checkParams(params, new String[] {"mo_code", "swh_dev_code"}, 7L);
        String moCode = params.getString("mo_code");
        // wp_code is optional. When given, it narrows the query and selects the message that names
        // the position.
        String wpCode = params.existsAndNotEmpty("wp_code") ? params.getString("wp_code") : null;
        String swhDevCode = params.getString("swh_dev_code");
        String orgCode = dataRow.getString("org_code");
        String mtrlCode = dataRow.getString("mtrl_code");
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select 1 from bs_mn_lpn x \n inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n where x.lpn_mp_stat in (1,4,6) " +
            "\n and x.mn_out_date between :ayear_ago and :tomorrow \n and z.swh_dev_code=:swh_dev_code and x.mn_code=:mo_code \n");
        if (null != wpCode) {
            sql.append(" and x.wp_code=:wp_code \n");
        }
        sql.append(" and x.org_code=:org_code and x.mtrl_code=:mtrl_code \n");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_code", wpCode);
        p.setObject("swh_dev_code", swhDevCode);
        p.setObject("mtrl_code", mtrlCode);
        // The window runs from 360 days before to one day after the server time. The time is read
        // once for each bound.
        p.setObject("ayear_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
        p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        Boolean hasData = masterDaoHelper.hasData(sql.toString(), p);
        if (!hasData) {
            if (null != wpCode) {
                String errMsg = messageHelper.getAsFormat("mes.msg.2642", swhDevCode, moCode, wpCode, mtrlCode);
                throw new BusinessException(errMsg);
            } else {
                String errMsg = messageHelper.getAsFormat("mes.msg.2644", swhDevCode, moCode, mtrlCode);
                throw new BusinessException(errMsg);
            }
        }
    }

}
