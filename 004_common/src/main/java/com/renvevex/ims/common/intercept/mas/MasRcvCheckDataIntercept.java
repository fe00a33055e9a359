/*
 * Checks a receiving order (mas_rcv) loaded by org_code and rcv_code, under check_type flags,
 * throwing or asserting with localized messages. Flag 512 is the full readiness test: phase match,
 * audit and receive status, then at least one open material line of the required material type.
 * The other flags test a single status value or a parameter mismatch. Flag 65536 runs two rules in
 * sequence: a pt_code comparison and an LPN query that binds only from params. A null dataRow
 * returns before any rule.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasRcvCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public String getModelCode() {
        return "mas_rcv";
    }

    /**
     * The key columns match the two named parameters bound in getSql.
     */
    public String[] getKeyColumns(final DataRow params) {
        return new String[]{ "org_code","rcv_code"};
    }

    public String getSql(final DataRow params) {
        return "select mas_rcv.* from mas_rcv \n" +
                "where mas_rcv.rcv_code = :rcv_code and mas_rcv.org_code = :org_code \n" ;
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }
        if(CoreUtils.bitIsSet(checkType,512L)){
            // The phase is compared only when params supplies one. Both status checks then always
            // run under this flag.
            if(params.existsAndNotEmpty("phase_code")){
                boolean phaseEq = StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"));
                BusinessAssertion.isTrue(phaseEq,checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "phase_code"));
            }
            this.checkHelper.checkStat(dataRow, "rcv_code","pmn_audit_stat",2);
            this.checkHelper.checkStat(dataRow, "rcv_code","rcv_stat",new int[]{0,1});

            // The query parameters start as a copy of the loaded row, so adding rcv_by below does
            // not change dataRow.
            DataRow queryParams = DataRowImpl.create().addAll(dataRow);
            String querySql = " select b.store_code,b.uncmp_qty,b.rcv_by,c.mg_type,d.mo_stat,d.is_cancel,d.is_over \n" +
                    " from mas_rcv_mtrl b \n" +
                    " left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n" +
                    " left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" +
                    " where b.rcv_code =:rcv_code and b.org_code =:org_code and uncmp_qty > 0 \n" +
                    " and d.mo_stat in (1,2,3,5) and d.is_cancel = 'n'  and d.is_over = 'n' \n" ;
            // columnMsg names only rcv_code unless a receiver filter is added. In that case it is
            // rebuilt to name both.
            String columnMsg = checkHelper.getColumnNameAndValue(queryParams, "rcv_code");
            if (params.existsAndNotEmpty("rcv_by")) {
                // The base SQL ends with a newline, so this appended clause stays separated from
                // the last condition.
                querySql += "and b.rcv_by =:rcv_by";
                queryParams.setObject("rcv_by",params.getObject("rcv_by"));
                columnMsg = checkHelper.getColumnNameAndValue(queryParams, "rcv_code", "rcv_by");
            }
            DataTable result = this.masterDaoHelper.select(querySql, queryParams);
            // The first assertion needs any open line at all. The type filter below then needs one
            // of the right mg_type.
            BusinessAssertion.isTrue(result.isNotEmpty(),messageHelper.getAsFormat(
                    "mas.msg.1109", columnMsg));
            List<DataRowImpl> filterRows = result.getRows();
            // Here presence of mg_type_lpn alone selects the LPN branch, even when it is empty.
            // The base class uses existsAndNotEmpty instead. For example, with open lines of
            // mg_type 1 and 2, this branch keeps the first and the other branch keeps the second.
            if(params.exists("mg_type_lpn")){//仅待收有lpn的物料
                filterRows = filterRows.stream().filter(a -> a.getInt("mg_type") == 1).collect(Collectors.toList());
                BusinessAssertion.isFalse(filterRows.isEmpty(),messageHelper.getAsFormat(
                        "mas.msg.1110", columnMsg));
            }else{//仅待收没有lpn的物料
                filterRows = filterRows.stream().filter(a -> a.getInt("mg_type") != 1).collect(Collectors.toList());
                BusinessAssertion.isFalse(filterRows.isEmpty(),messageHelper.getAsFormat(
                        "mas.msg.1111", columnMsg));
            }

        }

        // Flags 2048, 4096 and 8192 each require one exact value: pmn_audit_stat 2, rcv_stat 1 and
        // rcv_stat 2 in turn.
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            boolean flag = dataRow.getInt("pmn_audit_stat") == 2;
            BusinessAssertion.isTrue(flag
                    , checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "pmn_audit_stat"));
        }

        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            boolean flag = dataRow.getInt("rcv_stat") == 1;
            BusinessAssertion.isTrue(flag
                    , checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "rcv_stat"));
        }
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            boolean flag = dataRow.getInt("rcv_stat") == 2;
            BusinessAssertion.isTrue(flag
                    , checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "rcv_stat"));
        }

        // This one passes any rcv_stat except 0.
        if (CoreUtils.bitIsSet(checkType, 16384L)) {

            boolean flag = dataRow.getInt("rcv_stat") != 0;
            BusinessAssertion.isTrue(flag
                    , checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "rcv_stat"));
        }
        // Flag 32768 repeats the phase comparison from flag 512 on its own, without the status or
        // line checks.
        if (CoreUtils.bitIsSet(checkType, 32768L) && params.existsAndNotEmpty("phase_code")
                && !StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "phase_code"));
        }

        // The same 65536 flag guards this pt_code comparison and the LPN query below. A pt_code
        // mismatch throws before the query runs.
        if (CoreUtils.bitIsSet(checkType, 65536L) && params.existsAndNotEmpty("pt_code")
                && !StringUtils.equals(params.getString("pt_code"), dataRow.getString("pt_code"))) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "rcv_code", "pt_code"));
        }
        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            // The query binds from params, not from the loaded row, so rcv_by, rcv_code and
            // org_code must all be present in params.
            checkHelper.checkParams(params, new String[]{"rcv_by","rcv_code","org_code"}, 3L);
            // An LPN line qualifies when it is linked by seq where the receive LPN has no wp_code,
            // or by matching order, material and wp_code. It must also be unreceived and
            // unconfirmed, with mo.rcv_type 1 or 2, lpn_mp_stat 1, and a mn_inc that is either
            // unset or equal.
            String sql = "select 1 from mas_rcv_mtrl b \n" +
                    "inner join mas_rcv_lpn c on b.org_code =c.org_code and b.rcv_code =c.rcv_code\n" +
                    "inner join bs_mo mo on b.mo_code =mo.mo_code and b.org_code =mo.org_code\n" +
                    "inner join bs_mn_lpn l on l.lpn_id =c.lpn_id and mo.mo_code =l.mn_code\n" +
                    "where b.rcv_code = :rcv_code and b.org_code =:org_code \n" +
                    "and ((c.wp_code is null and b.seq=c.seq) or (b.mo_code=c.mo_code and b.mtrl_code=c.mtrl_code and b.wp_code=c.wp_code))\n"+
                    "and b.rcv_by=:rcv_by and l.is_rcv='n' and c.is_rcv_mcfm ='n' and mo.rcv_type in (1,2) and l.lpn_mp_stat = 1 and (c.mn_inc is null or c.mn_inc=l.mn_inc)";
            Boolean hasData = this.masterDaoHelper.hasData(sql, params);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mas.msg.1017",
                    params.getString("rcv_code"),params.getString("rcv_by")));
        }
    }


}
