/*
 * Validates a manufacturing order row for the bs_mo_mas model against rules chosen by flags in the
 * check_type parameter. getSql loads one order by org_code and mo_code, joined with product,
 * phase, schedule, master, customer, work-center and team data. check reads those joined columns,
 * such as phase_resource, use_job and pl_code, from the row it is handed. Each enabled rule either
 * throws a BusinessException or fails a BusinessAssertion, so the first failing rule in source
 * order decides the message. Two rules write into the rows: one puts tpstru_info into dataRow and
 * one puts mtrl_code into params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsMoMasCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public String getModelCode() {
        return "bs_mo_mas";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        // Matches the :org_code and :mo_code named parameters in the WHERE clause of getSql.
        return new String[]{"org_code", "mo_code"};
    }

    @Override
    public String getSql(final DataRow params) {
        // All joins are left joins, so joined columns such as pl_code, use_job or wc_name are null
        // when the related row is missing, and check then compares against those nulls.
        return "select bs_mo.*,vi_bs_prod.prod_name,bs_pt.pt_name,bs_tp.tp_name,vi_bs_prod.prod_desc,vi_bs_prod.is_lb_mp,\n" +
                "vi_bs_prod.pack_qty,bs_phase.phase_name,bs_phase.phase_type,bs_pl.pl_name,\n" +
                "bs_mo_mas.use_job,bs_phase_mas.phase_resource,bs_mo_mas.pro_code,bs_mo_mas.mo_level,bs_mo_mas.use_job_lb,bs_pro_info.pro_name, bs_mo_sched.pl_code,bs_mo_sched.person_num, \n" +
                "bs_mo_sched.pbdate,bs_mo_sched.pedate,bs_cust.cust_name,bs_mo_mas.wc_code,bs_mo_mas.team_code \n" +
                ",bs_wc.wc_name,bs_team.team_name\n" +
                " from bs_mo \n" +
                " left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and vi_bs_prod.prod_code =bs_mo.prod_code \n" +
                " left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n" +
                " left  join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code " +
                " left join bs_pl on bs_pl.org_code =bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code " +
                " left join bs_mo_mas on bs_mo_mas.org_code = bs_mo.org_code and bs_mo_mas.mo_code = bs_mo.mo_code \n" +
                " left join bs_phase_mas on bs_phase_mas.org_code = bs_mo.org_code and bs_phase_mas.phase_code = bs_mo.phase_code \n" +
                " left join bs_pt on bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n" +
                " left join bs_tp on bs_tp.org_code =bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
                " left join bs_pro_info on bs_mo_mas.pro_code = bs_pro_info.pro_code and bs_pro_info.org_code = bs_mo.org_code \n" +
                " left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                " left join bs_wc on bs_wc.org_code = bs_mo.org_code and bs_wc.wc_code = bs_mo_mas.wc_code \n" +
                " left join bs_team on bs_team.org_code =bs_mo.org_code and bs_team.team_code = bs_mo_mas.team_code \n" +
                "where bs_mo.org_code =:org_code and bs_mo.mo_code =:mo_code ";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // Read before the null check. Each rule below is gated by its own power-of-two flag; for
        // example, check_type 1536 (512 + 1024) enables only the cancelled and over checks.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // 不合法的数据直接跳过
        if (dataRow == null) {
            // With no row for the keys, every rule is skipped, including those that only inspect
            // params, such as the wc_code query.
            return;
        }

        if (CoreUtils.bitIsSet(checkType, 4194304L)) {
            // The message is formatted whenever the flag is set, before the assertion is
            // evaluated, and shows the phase_resource display name from columnMapHelper.
            String msg = messageHelper.getAsFormat("mas.msg.2151", new Object[]{dataRow.getString("mo_code"),
                    dataRow.getString("phase_code"), this.columnMapHelper.getColumnValueName("phase_resource", dataRow.getInt("phase_resource"))});
            // Flag 4194304 rejects orders whose phase_resource is 1; any other value passes.
            BusinessAssertion.isTrue(1 != dataRow.getInt("phase_resource"), msg);
        }

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // Flag 512 rejects an order with is_cancel "y"; any other value, including null,
            // passes.
            if ("y".equals(dataRow.getString("is_cancel"))) {
                String message = this.messageHelper.getAsFormat("bs.msg.0544", new Object[]{dataRow.getObject("mo_code")});
                throw new BusinessException(message);
            }
        }

        //完工和完结
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // Flag 1024 applies the same rule to is_over "y".
            if ("y".equals(dataRow.getString("is_over"))) {
                String message = this.messageHelper.getAsFormat("bs.msg.0545", new Object[]{dataRow.getObject("mo_code")});
                throw new BusinessException(message);
            }
        }

        if (CoreUtils.bitIsSet(checkType, 262144L)) {
            // Flag 262144 hands the mo_stat check to checkHelper with the value 4, reporting by
            // mo_code.
            this.checkHelper.checkStatNot(dataRow, "mo_code", "mo_stat", 4);
        }

        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            // Flags 2048 and 4096 are opposites on use_job: 2048 rejects "y" and 4096 rejects
            // anything but "y", so setting both fails every order.
            if ("y".equals(dataRow.getString("use_job"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2028", new Object[]{dataRow.getObject("mo_code")});
                throw new BusinessException(msg);

            }
        }

        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            if (!"y".equals(dataRow.getString("use_job"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2032", new Object[]{dataRow.getObject("mo_code")});
                throw new BusinessException(msg);
            }
        }

        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            String sql = "select global_id,tpstru_info from bs_mo_tp " +
                    "where org_code =:org_code and mo_code =:mo_code ";

            // Flag 8192 never rejects. It copies tpstru_info from bs_mo_tp into dataRow only when
            // a row is found for the caller's org_code and mo_code, and leaves dataRow unchanged
            // otherwise.
            DataRow info = this.masterDaoHelper.selectOne(sql, params);
            if (null != info) {
                dataRow.setObject("tpstru_info", info.getObject("tpstru_info"));
            }

        }


        //对比生产订单信息中的工序和输入的工序是否一致
       if (CoreUtils.bitIsSet(checkType, 1048576L)) {
            // Flag 1048576 compares even when phase_code is absent from params, after checkDataRow
            // has been applied to it. Flag 131072 below skips that case instead.
            this.checkPhaseCodeIsEq(params, dataRow);
        }

        //校验输入工序是否和订单数据一致
        if (CoreUtils.bitIsSet(checkType, 131072L) && params.existsAndNotEmpty("phase_code")) {
            // Flag 131072 only runs when params carry a non-empty phase_code. StringUtils.equals
            // is null-safe, so a null phase_code on the order counts as a mismatch against any
            // given value.
            String paramsPhaseCode = params.getString("phase_code");
            String moPhaseCode = dataRow.getString("phase_code");
            boolean isSame = StringUtils.equals(paramsPhaseCode, moPhaseCode);
            BusinessAssertion.isTrue(isSame,messageHelper.getAsFormat("common.column.stat.not.opt",new Object[]{messageHelper.getColumn("mo_code"), dataRow.getString("mo_code"),messageHelper.getColumn("phase_code"), dataRow.getString("phase_code")}));
        }

        //check wc_code
        if (CoreUtils.bitIsSet(checkType, 16384L) && params.existsAndNotEmpty("wc_code")) {
            // Flag 16384 queries bs_mo_mas with the params values instead of reading wc_code from
            // dataRow, and fails when the given wc_code is not the order's work center.
            String sql = "select 1 from bs_mo_mas where bs_mo_mas.org_code = :org_code and bs_mo_mas.mo_code = :mo_code and bs_mo_mas.wc_code= :wc_code";
            Boolean flag = this.masterDaoHelper.hasData(sql, params);
            BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mas.msg.1517", new Object[]{params.getString("mo_code"), params.getString("wc_code")}));
        }

        //check pl_code
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            // Flag 32768 compares against the pl_code joined from bs_mo_sched. If params carry no
            // pl_code, the check passes.
            if (params.existsAndNotEmpty("pl_code") && !StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
                String keyColumnName = this.messageHelper.getColumn("mo_code");
                String plCodeColumnName = this.messageHelper.getColumn("pl_code");
                String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                        new Object[]{keyColumnName, dataRow.getString("mo_code"), plCodeColumnName, dataRow.getString("pl_code")});
                throw new BusinessException(message);
            }
        }

        //check pt_code
        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            // Flag 65536 applies the same rule to pt_code.
            if (params.existsAndNotEmpty("pt_code") && !StringUtils.equals(params.getString("pt_code"), dataRow.getString("pt_code"))) {
                String keyColumnName = this.messageHelper.getColumn("mo_code");
                String plCodeColumnName = this.messageHelper.getColumn("pt_code");
                String s = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                        new Object[]{keyColumnName, dataRow.getString("mo_code"), plCodeColumnName, dataRow.getString("pt_code")});
                throw new BusinessException(s);
            }
        }

        //check 校验生产订单物料是订单维护还是代码生成类别
        if (CoreUtils.bitIsSet(checkType, 524288L)) {
            // Flag 524288 overwrites mtrl_code in the caller's params with the order's prod_code,
            // so the change stays visible after check returns. The bs_mtrl row is then loaded
            // through checkHelper.
            params.setString("mtrl_code", dataRow.getString("prod_code"));
            DataRow mtrlDataRow = this.checkHelper.checkData("bs_mtrl", params, 9L);
            // Only mg_type 1 is accepted. The message names the mo_code, the prod_code and the
            // display name of the actual mg_type.
            if (1 != mtrlDataRow.getInt("mg_type"))
            {
                String sql1 = this.checkHelper.getColumnNameAndValue(dataRow, "mo_code");
                String sql2 = this.checkHelper.getColumnNameAndValue(dataRow, "prod_code");
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0319", new Object[]{sql1, sql2, this.messageHelper.getColumn("mg_type"),columnMapHelper.getColumnValueName("mg_type",mtrlDataRow.getInt("mg_type"))}));
            }
        }

    }

    /**
     * 输入的工序和订单内的工序对比
     */
    private void checkPhaseCodeIsEq(DataRow params, DataRow dataRow) {
        // The message uses the mo_code from params but the phase_code stored on the order, so it
        // shows the stored phase rather than the entered one.
        checkHelper.checkDataRow(params, new String[]{"phase_code"}, 3L);
        if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code")))
        {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{this.messageHelper.getColumn("mo_code"), params.getString("mo_code"),this.messageHelper.getColumn("phase_code"), dataRow.getString("phase_code")}));
        }
    }

}
