/*
 * Validates one bs_lpn_stock row against the rules switched on in params' check_type, throwing
 * BusinessException with a localized message at the first rule that fails. The overrides supply
 * the model code, the key column and the lookup SQL, and getKeyColumns and getSql both switch on
 * whether params carries lpn_id. check works out the lpn to show and whether the lpn counts as
 * type 2, from params or bs_lpn_reg, then runs each enabled rule in a fixed order. For most
 * failures a material-level message, chosen by the material's mg_type in bs_mtrl, is tried first
 * and is thrown if it is non-blank; otherwise the lpn-level message is thrown. The private methods
 * below check only build message text and arguments from the row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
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
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring injects the helpers below into fields. check and its message builders rely on
 * checkHelper, messageHelper and columnMapHelper, and requestHelper supplies the current user's
 * code for the two permission rules.
 */
public class BsLpnStockCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    protected RequestHelper requestHelper;
    @Autowired
    protected FormatHelper formatHelper;

    private final String EXT_LPN_MSG_KEY = "column.pack_lpn";

    @Override
    public String getModelCode() {
        return "bs_lpn_stock";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        // lpn_id wins over lpn when both are present. getSql makes the same choice, so the key
        // column returned here always matches the named parameter bound in the WHERE clause.
        if(params.existsAndNotEmpty("lpn_id")){
            return new String[] { "lpn_id" };
        }
        return new String[] { "lpn" };
    }

    @Override
    public boolean isBaseCheck(final DataRow params) {
        return false;
    }

    @Override
    public String getSql(final DataRow params) {
        final StringBuilder query = new StringBuilder();
        // rma_code is the lpnattr_value of the bs_lpn_attr row with lpnattr_type 1. The left join
        // keeps stock rows that have no such attribute and leaves their rma_code null; the last
        // rule in check tests this column.
        query.append("select bs_lpn_stock.*, lpnattr_value rma_code \n");
        query.append(" from bs_lpn_stock \n");
        query.append(" left join bs_lpn_attr on bs_lpn_attr.lpn_id = bs_lpn_stock.lpn_id and bs_lpn_attr.lpnattr_type = 1\n");
        // The constant condition 1 = 1 lets each branch below open its own condition with and.
        query.append("where 1 = 1 \n");
        if(params.existsAndNotEmpty("lpn_id")){
            query.append("and bs_lpn_stock.lpn_id = :lpn_id\n");
        }else {
            query.append("and bs_lpn_stock.lpn =:lpn  \n");
            // Only the lpn branch sorts. The CASE gives 1 for lpn_lock_type 3 and 0 otherwise, so
            // when several stock rows share one lpn, rows with lock type 3 come after all others.
            query.append("order by case when bs_lpn_stock.lpn_lock_type = 3 then  1 else 0 end \n");
        }
        return query.toString();
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {

        // The lpn shown in messages comes from params first and falls back to the fetched row, so
        // a lookup by lpn_id alone still names the row's lpn. It stays null when neither source
        // has one.
        String lpn = null;
        if(params.existsAndNotEmpty("lpn")){
            lpn = params.getString("lpn");
        }else if(dataRow != null && dataRow.existsAndNotEmpty("lpn")){
            lpn = dataRow.getString("lpn");
        }

        // isExtLpn picks which message builders run. An lpn_type given in params is taken as is,
        // and only the value 2 sets it; otherwise bs_lpn_reg is looked up from params. A null
        // lookup result, or params with neither value, leaves it false.
        boolean isExtLpn = false;
        if(params.existsAndNotNull("lpn_type")){
            isExtLpn = params.getInt("lpn_type") == 2;
        }else if(params.existsAndNotEmpty("lpn")){
            final DataRow lpnRegRow = checkHelper.checkData("bs_lpn_reg", params, 0L);
            isExtLpn = lpnRegRow != null && 2 == lpnRegRow.getInt("lpn_type");
        }

        // Each rule below runs only when bitIsSet reports its flag on check_type. Flags combine,
        // so one call can enforce several rules, and the first rule that fails throws and skips
        // the rest.
        final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // A missing row is an error only when flag 1 is set; otherwise check returns quietly, so
        // every later rule can assume dataRow is non-null. For a type-2 lpn the message names both
        // the lpn and params' lpn_id. For other lpns it names lpn_id when params has no lpn, and
        // the lpn label otherwise.
        if(dataRow == null && CoreUtils.bitIsSet(checkType, 1L)){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = messageHelper.getAsFormat("bs.msg.0605", lpn, params.getString("lpn_id"));
                errorMsg = messageHelper.getAsFormat("common.multi.column.undefined", errorMsg);
            }else{
                if(params.notExistsOrIsEmpty("lpn")){
                    errorMsg = messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(params, "lpn_id"));
                }else{
                    errorMsg = messageHelper.getAsFormat("common.multi.column.undefined", getSeqLpnMsg(lpn));
                }
            }
            throw new BusinessException(errorMsg);
        }else if(dataRow == null){ return; }

        // This rule runs by default: a row with lpn_lock_type 3 is rejected unless flag
        // 140737488355328 is set, and setting that flag turns the rule off.
        if(!CoreUtils.bitIsSet(checkType, 140737488355328L) && dataRow.exists("lpn_lock_type") && 3 == dataRow.getInt("lpn_lock_type")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
            }
            // Example: for a material with mg_type 2, the message thrown here names its mtrl_code
            // and the display name of its lock type. With mg_type 1 the material message is blank,
            // so errorMsg on the next line is thrown instead.
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
            throw new BusinessException(errorMsg);
        }

        // Flag 1024 compares org_code only when params carries one; an empty org_code in params
        // skips the rule.
        if(CoreUtils.bitIsSet(checkType, 1024L)
                && params.existsAndNotEmpty("org_code")){
            String errorMsg = "";
            final String orgCode = params.getString("org_code");
            if(!orgCode.equals(dataRow.getString("org_code"))){
                if(isExtLpn){
                    // For a type-2 lpn, the message quotes the row's own lpn when it has one
                    // (bs.msg.0609) and its lpn_id otherwise (bs.msg.0610). Both messages also
                    // show the row's org_code.
                    if(dataRow.existsAndNotEmpty("lpn")){
                        errorMsg = messageHelper.getAsFormat("bs.msg.0609",
                                lpn,
                                dataRow.getString("lpn"),
                                dataRow.getString("org_code"));
                    }else{
                        errorMsg = messageHelper.getAsFormat("bs.msg.0610",
                                lpn,
                                dataRow.getString("lpn_id"),
                                dataRow.getString("org_code"));
                    }
                }else{
                    // For a lpn that is not type 2, checkParams with flag 3 is applied to params'
                    // org_code before the message is built. The message names the lpn and the
                    // row's org_code.
                    checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
                    if(!dataRow.getString("org_code").equals(params.getString("org_code"))){
                        errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
                                messageHelper.getColumn("lpn"),
                                lpn,
                                messageHelper.getColumn("org_code"),
                                dataRow.getString("org_code"));
                    }
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "org_code"));
                throw new BusinessException(errorMsg);
            }
        }

        //检查储区权限
        if(CoreUtils.bitIsSet(checkType, 70368744177664L) //校验储区权限
                && dataRow.existsAndNotEmpty("store_code")){
            // Under flag 70368744177664, and only when the row's store_code is non-empty, a new
            // param row is built. It holds the stock row's org_code and store_code plus the
            // request user's code, and BsService decides the result. This method adds no message
            // of its own here.
            final DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dataRow, new String[]{
                    "org_code",
                    "store_code" });
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(checkStorePowerParams);
        }
        //检查商品权限
        if(CoreUtils.bitIsSet(checkType, 2251799813685248L)){
            // Under flag 2251799813685248, params must pass checkParams on auser_ctl_item with
            // flag 3, and the value is then copied into the request. The org_code comes from the
            // row via BsUtils.addColumnCodePrefixA. The user is params' auser_code when given and
            // the request user otherwise.
            checkHelper.checkParams(params, "auser_ctl_item", 3L);
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[]{
                    "org_code",
            });
            checkMtrlPowerParams.setInt("auser_ctl_item", params.getInt("auser_ctl_item"));

            //存在指定用户则使用指定用户校验权限
            if(params.existsAndNotEmpty("auser_code")){
                checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));
            }else{
                checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            }
            // Only the row's mtrl_code is checked, passed as a one-element immutable list.
            checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(dataRow.getString("mtrl_code")));
            bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
        }
        // Flag 4194304 rejects an lpn_qty of zero with bs.msg.1147 first. Because zero has already
        // thrown, the lessEqual test below only catches negatives. Example: lpn_qty 0 gives
        // bs.msg.1147, -2 gives bs.msg.0471, and 5 passes.
        if(CoreUtils.bitIsSet(checkType, 4194304L)){
            String errorMsg = "";
            final BigDecimal lpnQty = dataRow.getNumeric("lpn_qty");
            if(NumberUtils.equal(lpnQty, BigDecimal.ZERO)){
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.1147", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.1147",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.1147"));
                throw new BusinessException(errorMsg);
            }
            if(NumberUtils.lessEqual(lpnQty, BigDecimal.ZERO)){
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.0471", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0471",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0471"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 35184372088832 compares store_code only when params carries one. Here the material
        // message is built and thrown before errorMsg is formatted, unlike in the other rules, but
        // the result is the same: the material message is thrown whenever it is non-blank.
        if(CoreUtils.bitIsSet(checkType, 35184372088832L)
                && params.existsAndNotEmpty("store_code")){
            String errorMsg = "";
            final String storeCode = params.getString("store_code");
            if(!storeCode.equals(dataRow.getString("store_code"))){
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "store_code"));
                errorMsg = messageHelper.getAsFormat("bs.msg.0611", lpn, dataRow.getString("store_code"));
                throw new BusinessException(errorMsg);
            }
        }

        // The next three flags each require one lpn_type: 2048 requires 0, 4096 requires 1 and
        // 8192 requires 2. Setting any two of them together fails for every row.
        if(CoreUtils.bitIsSet(checkType, 2048L) && 0 != dataRow.getInt("lpn_type")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_type");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_type");
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_type"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 4096L) && 1 != dataRow.getInt("lpn_type")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_type");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_type");
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_type"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 8192L) && 2 != dataRow.getInt("lpn_type")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_type");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_type");
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_type"));
            throw new BusinessException(errorMsg);
        }
        // Flags 16384 and 32768 require loc_stat 1 and loc_stat 2 respectively.
        if(CoreUtils.bitIsSet(checkType, 16384L) && 1 != dataRow.getInt("loc_stat")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "loc_stat");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "loc_stat");
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "loc_stat"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 32768L) && 2 != dataRow.getInt("loc_stat")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnStatMsg(lpn, dataRow, "loc_stat");
            }else{
                errorMsg = getSeqLpnStatMsg(lpn, dataRow, "loc_stat");
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "loc_stat"));
            throw new BusinessException(errorMsg);
        }
        // The qlty_stat flags come in pairs for the values 1, 2 and 3: 65536, 262144 and 1048576
        // require the value, while 131072, 524288 and 2097152 reject it. Example: a row with
        // qlty_stat 2 fails under flag 65536 but passes under 131072.
        if(CoreUtils.bitIsSet(checkType, 65536L))
        {
            if(1 != dataRow.getInt("qlty_stat")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 131072L))
        {
            if(1 == dataRow.getInt("qlty_stat")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 262144L))
        {
            if(2 != dataRow.getInt("qlty_stat")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 524288L))
        {
            if(2 == dataRow.getInt("qlty_stat")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 1048576L))
        {
            if(3 != dataRow.getInt("qlty_stat")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 2097152L)) {
            if (3 == dataRow.getInt("qlty_stat")) {
                String errorMsg = "";
                if (isExtLpn) {
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "qlty_stat");
                } else {
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "qlty_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "qlty_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 8388608 is the opposite of 4194304 and rejects any non-zero lpn_qty, positive or
        // negative. compareTo ignores scale, so 0.00 passes just as 0 does.
        if(CoreUtils.bitIsSet(checkType, 8388608L)){
            if(BigDecimal.ZERO.compareTo(dataRow.getNumeric("lpn_qty")) != 0){ //数量不为0
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.0472", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0472",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0472"));
                throw new BusinessException(errorMsg);
            }
        }
        // The lpn_lock_type flags start here: 8589934592 requires 0, 17179869184 rejects 0, and
        // 34359738368 requires 2.
        if(CoreUtils.bitIsSet(checkType, 8589934592L)){
            if(0 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 17179869184L))
        {
            if(0 == dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 34359738368L))
        {
            if(2 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 281474976710656 accepts lock type 0 or 6, and flag 68719476736 accepts 0 or 1; any
        // other value fails. Example: lock type 1 passes the second rule but fails the first.
        if(CoreUtils.bitIsSet(checkType, 281474976710656L))
        {
            if(0 != dataRow.getInt("lpn_lock_type") && 6 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 68719476736L))
        {
            if(0 != dataRow.getInt("lpn_lock_type") && 1 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 1125899906842624 requires exactly lock type 1, and flag 137438953472 requires
        // exactly 4.
        if(CoreUtils.bitIsSet(checkType, 1125899906842624L))
        {
            if(1 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        if(CoreUtils.bitIsSet(checkType, 137438953472L))
        {
            if(4 != dataRow.getInt("lpn_lock_type")){
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "lpn_lock_type");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "lpn_lock_type"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flags 16777216 and 33554432 are opposites on storeloc_code: the first rejects a row that
        // has one, and the second rejects a row without one. Only the first passes storeloc_code
        // into the material message.
        if(CoreUtils.bitIsSet(checkType, 16777216L)
                && dataRow.existsAndNotEmpty("storeloc_code")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0474", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0474",
                        messageHelper.get("column.lpn"),
                        lpn,
                        dataRow.getString("storeloc_code"));
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0474", "storeloc_code"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 33554432L)
                && dataRow.notExistsOrIsEmpty("storeloc_code")){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0473", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0473",
                        messageHelper.get("column.lpn"),
                        lpn,
                        dataRow.getString("storeloc_code"));
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0473"));
            throw new BusinessException(errorMsg);
        }
        // is_useup and is_scrap are compared against the literals n and y with equals called on
        // the literal. A null value, or one that is neither, passes both flags of its pair.
        if(CoreUtils.bitIsSet(checkType, 67108864L)
                && "n".equals(dataRow.getString("is_useup"))){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0475", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0475",
                        messageHelper.get("column.lpn"),
                        lpn);
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0475"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 134217728L)
                && "y".equals(dataRow.getString("is_useup"))){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0476", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0476",
                        messageHelper.get("column.lpn"),
                        lpn);
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0476"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 268435456L)
                && "n".equals(dataRow.getString("is_scrap"))){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0477", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0477",
                        messageHelper.get("column.lpn"),
                        lpn);
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0477"));
            throw new BusinessException(errorMsg);
        }
        if(CoreUtils.bitIsSet(checkType, 536870912L)
                && "y".equals(dataRow.getString("is_scrap"))){
            String errorMsg = "";
            if(isExtLpn){
                errorMsg = getExtLpnErrorMsg("bs.msg.0478", lpn, dataRow);
            }else{
                errorMsg = messageHelper.getAsFormat("bs.msg.0478",
                        messageHelper.get("column.lpn"),
                        lpn);
            }
            throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0478"));
            throw new BusinessException(errorMsg);
        }
        // Flag 1073741824 rejects msd_stat 2; every other value passes.
        if(CoreUtils.bitIsSet(checkType, 1073741824L)){
            String errorMsg = "";
            if(2 == dataRow.getInt("msd_stat")){
                if(isExtLpn){
                    errorMsg = getExtLpnStatMsg(lpn, dataRow, "msd_stat");
                }else{
                    errorMsg = getSeqLpnStatMsg(lpn, dataRow, "msd_stat");
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsg(dataRow, "msd_stat"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 2147483648 rejects is_rc n; null or any other value passes.
        if(CoreUtils.bitIsSet(checkType, 2147483648L)){
            String errorMsg = "";
            if("n".equals(dataRow.getString("is_rc"))){
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.0479", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0479",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0479"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 4294967296 rejects is_rc y. For a type-2 lpn with a ref_lock_code, wms.msg.1459
        // quotes that code, and its first two arguments follow the same three-way choice as
        // getExtLpnErrorMsg. That branch throws inside, so it never reaches the bs.msg.0480 path
        // below.
        if(CoreUtils.bitIsSet(checkType, 4294967296L)){
            String errorMsg = "";
            if("y".equals(dataRow.getString("is_rc"))){
                if(isExtLpn){
                    if(dataRow.existsAndNotEmpty("ref_lock_code")){
                        final String refLockCode = dataRow.getString("ref_lock_code");
                        if(dataRow.existsAndNotEmpty("lpn") && 1 == dataRow.getInt("lpn_type")){
                            errorMsg = messageHelper.getAsFormat("wms.msg.1459",
                                    getLpnInExtLpnMsg(lpn),
                                    dataRow.getString("lpn"),
                                    refLockCode);
                        }else if(2 == dataRow.getInt("loc_stat")){
                            errorMsg = messageHelper.getAsFormat("wms.msg.1459",
                                    getExtMtrlMsg(lpn, dataRow),
                                    dataRow.getString("mtrl_code"),
                                    refLockCode);
                        }else{
                            errorMsg = messageHelper.getAsFormat("wms.msg.1459",
                                    getExtLpnMsg(lpn, dataRow),
                                    dataRow.getNumeric("lpn_qty"),
                                    refLockCode);
                        }
                        throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0478", "ref_lock_code"));
                        throw new BusinessException(errorMsg);

                    }else{
                        errorMsg = getExtLpnErrorMsg("bs.msg.0480", lpn, dataRow);
                    }
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0480",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0480"));
                throw new BusinessException(errorMsg);
            }
        }
        // Expiry is measured against the server time from masterDaoHelper. Flag 274877906944
        // rejects an expired row, where exp_date is at or before now. A row with no exp_date
        // passes.
        if(CoreUtils.bitIsSet(checkType, 274877906944L)){
            if(dataRow.existsAndNotEmpty("exp_date") &&                                     //保质期存在
                    dataRow.getDate("exp_date").getTime() <= masterDaoHelper.getServerDateTime().getTime()){  //失效
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.0481", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0481",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0481"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 549755813888 rejects a row whose exp_date is at or after now. A row whose exp_date
        // equals the server time would fail both expiry flags if both were set.
        if(CoreUtils.bitIsSet(checkType, 549755813888L)){
            if(dataRow.existsAndNotEmpty("exp_date") &&                                     //保质期存在
                    dataRow.getDate("exp_date").getTime() >= masterDaoHelper.getServerDateTime().getTime()){  //有效
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.0482", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.0482",
                            messageHelper.get("column.lpn"),
                            lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0482"));
                throw new BusinessException(errorMsg);
            }
        }
        // Flag 1099511627776 acts only when review_times is above zero. It then needs an sl_code
        // on the material and a max_review_times on bs_sl, and fails when review_times exceeds
        // that maximum. Example: 3 against a maximum of 2 fails, 2 against 2 passes, and a
        // material with no sl_code passes.
        if(CoreUtils.bitIsSet(checkType, 1099511627776L)){
            if(dataRow.existsAndNotEmpty("review_times") &&                                     //存在复验次数
                    dataRow.getInt("review_times") > 0){
                // checkData is called with flag 3 here, while the message builders below use flag
                // 1 for the same bs_mtrl lookup.
                final DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", dataRow, 3L);
                if(mtrlDataRow.existsAndNotEmpty("sl_code")){
                    final DataRow slDataRow = checkHelper.checkData("bs_sl", mtrlDataRow, 3L);
                    if(slDataRow.existsAndNotEmpty("max_review_times") &&  //存在最大复验次数
                            NumberUtils.greater(dataRow.getNumeric("review_times"), slDataRow.getNumeric("max_review_times"))){

                        String errorMsg = "";
                        if(isExtLpn){
                            errorMsg = getExtLpnErrorMsg("bs.msg.0483", lpn, dataRow);
                        }else{
                            errorMsg = messageHelper.getAsFormat("bs.msg.0483",
                                    messageHelper.get("column.lpn"),
                                    lpn);
                        }
                        throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.0483"));
                        throw new BusinessException(errorMsg);
                    }
                }
            }
        }
        // Flag 562949953421312 rejects any row whose rma_code, the joined attribute value from
        // getSql, is non-empty.
        if (CoreUtils.bitIsSet(checkType, 562949953421312L)) {
            if (dataRow.existsAndNotEmpty("rma_code")) {
                String errorMsg = "";
                if(isExtLpn){
                    errorMsg = getExtLpnErrorMsg("bs.msg.1260", lpn, dataRow);
                }else{
                    errorMsg = messageHelper.getAsFormat("bs.msg.1260", messageHelper.get("column.lpn"), lpn);
                }
                throwMgTypeNotLpnErrorMsg(getMtrlStatMsgDefine(dataRow, "bs.msg.1260"));
                throw new BusinessException(errorMsg);
            }
        }
    }

    /**
     * Throws only for a non-blank message. A null, empty or whitespace-only message returns, so
     * the caller goes on to throw its own lpn-level error.
     */
    private void throwMgTypeNotLpnErrorMsg(final String errorMsg){
        if(StringUtils.isNotBlank(errorMsg)){
            throw new BusinessException(errorMsg);
        }
    }

    /**
     * Returns blank, so the caller's lpn message is used, when the row's lpn_type is 1 (without
     * loading the material) or when bs_mtrl's mg_type is 1. For mg_type 2, code is formatted with
     * the mtrl_code label and value. Any other mg_type uses the composite label from
     * getMtrlLotnoMsg with the lotno value.
     */
    private String getMtrlStatMsgDefine(final DataRow dataRow, final String code){
        final String extLpnMsg = "";
        if(1 == dataRow.getInt("lpn_type")){
            return extLpnMsg;
        }
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 1L);
        if(1 == bsMtrlRow.getInt("mg_type")){
            return extLpnMsg;
        }else if(2 == bsMtrlRow.getInt("mg_type")){
            return messageHelper.getAsFormat(code,
                    messageHelper.getColumn("mtrl_code"),
                    dataRow.getString("mtrl_code"));
        }else{
            return messageHelper.getAsFormat(code,
                    getMtrlLotnoMsg(dataRow),
                    dataRow.getString("lotno"));
        }
    }

    /**
     * Builds a composite label from the mtrl_code column name, the colon text, the row's
     * mtrl_code, the stopsign text and the lotno column name. Callers pass the lotno value as the
     * next format argument.
     */
    private Object getMtrlLotnoMsg(final DataRow dataRow){
        return messageHelper.getColumn("mtrl_code")
                + messageHelper.get("common.colon")
                + dataRow.getString("mtrl_code")
                + messageHelper.get("common.stopsign")
                + messageHelper.getColumn("lotno");
    }

    /**
     * Makes the same choice as the two-argument overload but adds the row's columnCode value as a
     * third format argument, so the message key must accept three arguments.
     */
    private String getMtrlStatMsgDefine(final DataRow dataRow, final String code, final String columnCode){
        final String extLpnMsg = "";
        if(1 == dataRow.getInt("lpn_type")){
            return extLpnMsg;
        }
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 1L);
        if(1 == bsMtrlRow.getInt("mg_type")){
            return extLpnMsg;
        }else if(2 == bsMtrlRow.getInt("mg_type")){
            return messageHelper.getAsFormat(code,
                    messageHelper.getColumn("mtrl_code"),
                    dataRow.getString("mtrl_code"),
                    dataRow.getString(columnCode));
        }else{
            return messageHelper.getAsFormat(code,
                    getMtrlLotnoMsg(dataRow),
                    dataRow.getString("lotno"),
                    dataRow.getString(columnCode));
        }
    }

    /**
     * Unlike getMtrlStatMsgDefine, this always loads bs_mtrl, whatever the lpn_type. For org_code
     * and store_code the raw value is shown, while for status columns columnMapHelper turns the
     * value into its display name. Example: qlty_stat with mg_type 2 shows the mtrl_code label and
     * code, then the qlty_stat label and its value's name.
     */
    private String getMtrlStatMsg(final DataRow dataRow, final String statColumnCode){
        final String extLpnMsg = "";
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 1L);
        if(1 == bsMtrlRow.getInt("mg_type")){
            return extLpnMsg;
        }else if(Arrays.asList("org_code", "store_code").contains(statColumnCode)){
            if(2 == bsMtrlRow.getInt("mg_type")){
                return messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.getColumn("mtrl_code"),
                        dataRow.getString("mtrl_code"),
                        messageHelper.getColumn(statColumnCode),
                        dataRow.getString(statColumnCode));
            }else{
                return messageHelper.getAsFormat("common.column.stat.not.opt",
                        getMtrlLotnoMsg(dataRow),
                        dataRow.getString("lotno"),
                        messageHelper.getColumn(statColumnCode),
                        dataRow.getString(statColumnCode));
            }
        }else{
            if(2 == bsMtrlRow.getInt("mg_type")){
                return messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.getColumn("mtrl_code"),
                        dataRow.getString("mtrl_code"),
                        messageHelper.getColumn(statColumnCode),
                        columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)) );
            }else{
                return messageHelper.getAsFormat("common.column.stat.not.opt",
                        getMtrlLotnoMsg(dataRow),
                        dataRow.getString("lotno"),
                        messageHelper.getColumn(statColumnCode),
                        columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)));
            }
        }
    }

    /**
     * Picks the message subject by the row's shape. A row with an lpn and lpn_type 1 is described
     * by bs.msg.0606 plus that lpn. A row with loc_stat 2 is described by bs.msg.2164 plus its
     * mtrl_code, and any other row by bs.msg.2160 plus lpn_qty. A row matching both first tests
     * takes the first.
     */
    private String getExtLpnErrorMsg(final String msgKey, final String lpn, final DataRow dataRow){
        if(dataRow.existsAndNotEmpty("lpn") && 1 == dataRow.getInt("lpn_type")){
            return messageHelper.getAsFormat(msgKey, getLpnInExtLpnMsg(lpn), dataRow.getString("lpn"));
        }else if(2 == dataRow.getInt("loc_stat")){
            return messageHelper.getAsFormat(msgKey, getExtMtrlMsg(lpn, dataRow), dataRow.getString("mtrl_code"));
        }else{
            return messageHelper.getAsFormat(msgKey, getExtLpnMsg(lpn, dataRow), dataRow.getNumeric("lpn_qty"));
        }
    }

    /**
     * Fills bs.msg.2160 with the lpn, the row's mtrl_code and its fifo_date as formatted by
     * formatHelper.
     */
    private String getExtLpnMsg(final String lpn, final DataRow dataRow){
        return messageHelper.getAsFormat("bs.msg.2160",
                lpn,
                dataRow.getString("mtrl_code"),
                formatHelper.formatDateTime(dataRow.getDate("fifo_date")));
    }

    private String getExtMtrlMsg(final String lpn, final DataRow dataRow){
        return messageHelper.getAsFormat("bs.msg.2164", lpn);
    }

    private String getLpnInExtLpnMsg(final String lpn){
        return messageHelper.getAsFormat("bs.msg.0606", lpn);
    }

    /**
     * Builds plain label text from the lpn column name, the colon text and the lpn, without a
     * format key.
     */
    private String getSeqLpnMsg(final String lpn){
        return messageHelper.get("column.lpn") + messageHelper.get("common.colon") + lpn;
    }

    /**
     * Uses the same three-way subject choice as getExtLpnErrorMsg, then fills
     * common.column.stat.not.opt with the status column's label and the display name of its value.
     */
    private String getExtLpnStatMsg(final String lpn, final DataRow dataRow, final String statColumnCode){
        if(dataRow.existsAndNotEmpty("lpn") && 1 == dataRow.getInt("lpn_type")){
            return messageHelper.getAsFormat("common.column.stat.not.opt",
                    getLpnInExtLpnMsg(lpn),
                    dataRow.getString("lpn"),
                    messageHelper.getColumn(statColumnCode),
                    columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)));
        }else if(2 == dataRow.getInt("loc_stat")){
            return messageHelper.getAsFormat("common.column.stat.not.opt",
                    getExtMtrlMsg(lpn, dataRow),
                    dataRow.getString("mtrl_code"),
                    messageHelper.getColumn(statColumnCode),
                    columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)));
        }else{
            return messageHelper.getAsFormat("common.column.stat.not.opt",
                    2 == dataRow.getInt("loc_stat") ? getExtMtrlMsg(lpn, dataRow) : getExtLpnMsg(lpn, dataRow),
                    dataRow.getNumeric("lpn_qty"),
                    messageHelper.getColumn(statColumnCode),
                    columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)));
        }
    }

    /**
     * The label is read with the key column. followed by the status column, for example
     * column.qlty_stat, instead of through getColumn as the material messages do.
     */
    private String getSeqLpnStatMsg(final String lpn, final DataRow dataRow, final String statColumnCode){
        return messageHelper.getAsFormat("common.column.stat.not.opt",
                messageHelper.get("column.lpn"),
                lpn,
                messageHelper.get("column." + statColumnCode),
                columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)));
    }

}
