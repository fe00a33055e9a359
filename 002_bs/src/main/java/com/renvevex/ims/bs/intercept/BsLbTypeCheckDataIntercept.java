/*
 * Validates a label-type row against the MO's standard sub-label records. The check_type bits in
 * params decide which checks run. check reads check_type once and, when a row was supplied, tests
 * bits 16384, 8192, 4096, 2048, 512 and 1024 in that order. Each enabled check throws a
 * BusinessException on failure, so the first failure stops the rest. The four private helpers
 * query bs_mo_lb_stdacc through masterDaoHelper, with params as the named bind values.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLbTypeCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public String getModelCode() {
        return "bs_lbtype";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is a bit mask: for example 10240 (8192 + 2048) runs only the MO
        // standard-sub-label existence check and the row-code check, and skips the others.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // With no row, every check is skipped and the call returns without error.
        if (null != dataRow) {
            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                // 检查标准标签是否配置了子标签规则
                checkLbtypeIsStdAccLbRule(params, dataRow);
            }

            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                // 检查标签类型是否是标准标签
                checkLbtypeIsStdAccSub(params, dataRow);
            }

            if (CoreUtils.bitIsSet(checkType, 4096L)) {
                // 检查标签类型是否是工序下的标准子标签
                checkLbtypeIsStdAccWp(params, dataRow);
            }

            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                // 检查标签类型是否是标准子标签
                checkLbtypeIsStdAcc(params, dataRow);
            }

            if (CoreUtils.bitIsSet(checkType, 512L)) {
                //检查生成方式是否为单个出具
                if (dataRow.exists("lb_crt_type")) {
                    // Applies only when the row carries lb_crt_type; 2 is the one accepted value,
                    // so 1 or 3 throws a message built from the row's lbtype_code and its
                    // lb_crt_type state.
                    if (dataRow.getInt("lb_crt_type") != 2) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lbtype_code", "lb_crt_type"));
                    }
                }
            }

            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                // 检查标签类型是否允许初始化
                if (params.existsAndNotEmpty("init_tf_lbtype_code")) {
                    // A missing or empty init_tf_lbtype_code list allows every label type;
                    // otherwise the row's lbtype_code must be one of its entries, e.g. list [A, B]
                    // with row code C throws mes.msg.0871 naming C.
                    List<String> lbtypeCodeList = params.getObject("init_tf_lbtype_code", List.class);
                    if (!lbtypeCodeList.contains(dataRow.getString("lbtype_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0871", new Object[]{dataRow.getString("lbtype_code")}));
                    }
                }
            }
        }


    }

    /**
     * Fails only when params name a standard sub-label record (org_code, mo_code, sub_lbtype_code)
     * that exists but has no sub_lbrule_code. A record that does not exist passes, and the check
     * is skipped unless all three params are filled.
     */
    private void checkLbtypeIsStdAccLbRule(DataRow params, DataRow dataRow) {
        // 如果输入为空则不检查
        if (params.notExistsOrIsEmpty("org_code")
                || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("sub_lbtype_code")) {
            return;
        }
        String sql = "select * from bs_mo_lb_stdacc \n" +
                "where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code =:sub_lbtype_code ";
        // selectOne binds the three params by name; a null result means no record, which is
        // accepted.
        DataRow stdAcc = masterDaoHelper.selectOne(sql, params);
        if (null != stdAcc && stdAcc.notExistsOrIsEmpty("sub_lbrule_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.1769", new Object[]{stdAcc.getString("sub_lbtype_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * Requires a bs_mo_lb_stdacc record for the params' org_code, mo_code and sub_lbtype_code, and
     * is skipped if any of them is empty. The message gets the column label of sub_lbtype_code,
     * the row's lbtype_code and the MO code.
     */
    private void checkLbtypeIsStdAccSub(DataRow params, DataRow dataRow) {
        // 如果输入为空则不检查
        if (params.notExistsOrIsEmpty("org_code")
                || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("sub_lbtype_code")) {
            return;
        }
        String sql = "select 1 from bs_mo_lb_stdacc \n" +
                "where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code =:sub_lbtype_code ";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{
                    messageHelper.getColumn("sub_lbtype_code"),
                    dataRow.getString("lbtype_code"),
                    params.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 如果有wp_code，则须检查大包标签在 wp_code下是否是标签
     *
     * @param params
     * @param dataRow
     */
    private void checkLbtypeIsStdAccWp(DataRow params, DataRow dataRow) {
        // 如果输入为空则不检查
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // Once wp_code is given, org_code and mo_code are also checked through
        // checkHelper.checkParams before the query runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        // Selects label types whose code is the sub_lbtype_code of a standard sub-label record of
        // this org and MO whose process step has the given wp_code. The wp_code condition in the
        // where clause also drops records that the left join left without a step.
        String sql = "select global_id,lbtype_code from bs_lbtype \n" +
                "where exists (select 1 from bs_mo_lb_stdacc x left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = x.mo_tpwp_id\n" +
                "where bs_lbtype.org_code=x.org_code and bs_lbtype.lbtype_code=x.sub_lbtype_code\n" +
                "and x.org_code=:org_code and x.mo_code=:mo_code and bmt.wp_code=:wp_code )";
        DataTable dts = masterDaoHelper.select(sql, params);
        // An empty result means the step has no standard sub-labels at all, which fails with
        // bs.msg.2552.
        if (dts.isEmpty()) {
            //无数据则说明 wp_code下没有标签
            String msg = messageHelper.getAsFormat("bs.msg.2552", new Object[]{
                    params.getString("wp_code"),
                    dataRow.getString("lbtype_code"),
                    params.getString("mo_code")});
            throw new BusinessException(msg);
        } else {
            //有数据则判断是否是当前的标签
            List<DataRowImpl> list = dts.stream().filter(b -> b.getString("lbtype_code").equals(params.getString("lbtype_code")))
                    .collect(Collectors.toList());
            // The second bs.msg.2552 failure is taken when the step has labels but none matches
            // the lbtype_code passed in params, e.g. step labels [A, B] with params lbtype_code C.
            if (list.isEmpty()) {
                String msg = messageHelper.getAsFormat("bs.msg.2552", new Object[]{
                        params.getString("wp_code"),
                        dataRow.getString("lbtype_code"),
                        params.getString("mo_code")});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Unlike the other checks, an empty org_code or mo_code is rejected, not skipped. Any standard
     * sub-label on the MO whose label type is the row's label type satisfies it.
     */
    private void checkLbtypeIsStdAcc(DataRow params, DataRow dataRow) {
        // org_code and mo_code are validated before any query is run.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        String sql = "select lbtype_code from bs_lbtype \n" +
                "where " +
                " exists (select 1 from bs_mo_lb_stdacc x \n" +
                "where bs_lbtype.org_code=x.org_code and bs_lbtype.lbtype_code=x.sub_lbtype_code\n" +
                "and x.org_code=:org_code and x.mo_code=:mo_code)";
        DataTable dts = masterDaoHelper.select(sql, params);
        // The query returns every standard sub-label type of the MO, and the row's lbtype_code
        // must be one of them. A failure reuses bs.msg.2551 with the same arguments as
        // checkLbtypeIsStdAccSub.
        if (dts.stream().noneMatch(b -> b.getString("lbtype_code").equals(dataRow.getString("lbtype_code")))) {
            String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{
                    messageHelper.getColumn("sub_lbtype_code"),
                    dataRow.getString("lbtype_code"),
                    params.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }
}
