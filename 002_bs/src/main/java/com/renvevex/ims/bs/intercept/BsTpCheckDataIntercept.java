/*
 * Validates one bs_tp row against flags packed into the check_type parameter, rejecting it with a
 * BusinessException that carries a localized message. getSql supplies the row query, joining
 * bs_phase for phase_type and cal_res_type and ims_org for org_name, filtered by org_code and
 * tp_code. check receives the submitted params and that loaded row, tests each flag bit in a fixed
 * order, and runs the matching inline test or private helper. The first failing test throws, so
 * later tests are skipped. The helpers read bs_tpwp, bs_fixtp, bs_fixtp_mas and bs_mtrl through
 * masterDaoHelper, binding named parameters from either params or the loaded row.
 */
package com.renvevex.ims.bs.intercept;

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

import org.springframework.beans.factory.annotation.Autowired;

public class BsTpCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Runs the named-parameter SQL for the checks: select returns a table, selectOne returns a
     * single row or null, and hasData reports whether any row matched.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    /**
     * Resolves message keys into formatted text, and column keys into display labels, for every
     * exception thrown here.
     */
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 返回模型代码
     */
    public String getModelCode() {
        // Fixed code bs_tp, the same table that getSql reads.
        return "bs_tp";
    }

    /**
     * params is not used; :org_code and :tp_code are bound from the caller's values. Both joins
     * are left joins, so the bs_tp row is still returned when no phase or org matches, with the
     * joined columns null.
     */
    public String getSql(final DataRow params) {
        return "select bs_tp.*,bs_phase.phase_type,bs_phase.cal_res_type,ims_org.org_name\n" +
                "from bs_tp \n" +
                "left join bs_phase on bs_tp.phase_code = bs_phase.phase_code and bs_tp.org_code = bs_phase.org_code\n" +
                "left join ims_org on bs_tp.org_code = ims_org.org_code\n" +
                "where bs_tp.org_code =:org_code and bs_tp.tp_code = :tp_code \n";
    }

    /**
     * 按check_type中的标志位检测数据
     *
     * @param params  客户端提交的参数
     * @param dataRow 数据库中的原数据
     */
    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is read before the null test on dataRow, but with no row nothing is checked
        // at all. Each bit below is a power of two, so one value can enable several checks: 4608 =
        // 4096 + 512 runs the product-usable test and the phase-match test.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }

        //检测工艺的工序是否与产品工序一致
        if (CoreUtils.bitIsSet(checkType, 4194304L) && params.existsAndNotEmpty("prod_phase_code")) {
            if (!dataRow.getString("phase_code").equals(params.getString("prod_phase_code"))) {
                String msg = messageHelper.getAsFormat("mas.msg.2042", dataRow.getString("tp_code"), dataRow.getString("phase_code"));
                throw new BusinessException(msg);
            }
        }
        //检测是否为计算资源工序
        if (CoreUtils.bitIsSet(checkType, 67108864L)) {
            // Bit 2^26: any cal_res_type other than 2 fails, and the message shows that value's
            // display name via columnMapHelper.
            int calResType = dataRow.getInt("cal_res_type");
            if (dataRow != null && 2 != calResType) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3114", this.messageHelper.getColumn("tp_code"), dataRow.getString("tp_code"), dataRow.getString("phase_code"), this.columnMapHelper.getColumnValueName("cal_res_type", dataRow.getInt("cal_res_type"))));
            }
        }
        //检测工序类型是否为5
        if (CoreUtils.bitIsSet(checkType, 33554432L)) {
            // Bit 2^25 reuses message bs.msg.3114, but requires phase_type 5 and shows the
            // phase_type display name instead.
            int phaseType = dataRow.getInt("phase_type");
            if (dataRow != null && 5 != phaseType) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3114", this.messageHelper.getColumn("tp_code"), dataRow.getString("tp_code"), dataRow.getString("phase_code"), this.columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type"))));
            }
        }
        //检测工艺是否适用于该产品
        if (CoreUtils.bitIsSet(checkType, 8388608L)) {
            checkTpIsProdNot(params, dataRow);
        }
        //检测工艺是否在产品可选工艺中
        if (CoreUtils.bitIsSet(checkType, 2097152L)) {
            checkBsWpparmTp(params, dataRow);
        }
        //检测工艺下是否有批量QC工步
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            checkTpIsBatQc(params, dataRow);
        }
        //检测工艺下是否有TF工步
        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            checkTpIsTf(params, dataRow);
        }
        //检测工艺下是否有带返工工艺的不良处理工步
        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            checkTpIsNgdealRework(params, dataRow);
        }
        //检测是否为研发工艺
        if (CoreUtils.bitIsSet(checkType, 131072L)) {
            checkTpIsRnd(params, dataRow);
        }
        //检测工序是否一致
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            checkTpWpparmPhase(params, dataRow);
        }
        // 检测产品与工艺的固定关系
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            checkTpWpparmFixtpProdCode(params, dataRow);
        }
        //检测产品工序与工艺工序是否一致
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            checkTpOrProdCode(params, dataRow);
        }
        //检测返工工艺是否与主工艺相同
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            // Bit 2^13: fails only when main_tp_code is submitted and equals this row's tp_code;
            // an absent main_tp_code passes.
            if (params.existsAndNotEmpty("main_tp_code") && dataRow.getString("tp_code").equals(params.getString("main_tp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq", messageHelper.getColumn("rework_tp_code"),
                        messageHelper.get("mes.msg.1023")));
            }
        }
        //检测工艺是否为产品可用工艺
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            // Bit 2^12 first requires the row's phase_code to equal the submitted phase_code,
            // before any product lookup.
            if (!dataRow.getString("phase_code").equals(params.getString("phase_code"))) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"tp_code","phase_code"));
            }
            // Lists the tp_code values bound to the submitted prod_code whose bs_tp row is valid.
            String query = "select a.tp_code from bs_fixtp a\n" +
                    "left join bs_tp b on a.org_code =b.org_code and a.tp_code =b.tp_code \n" +
                    "where a.org_code=:org_code\n" +
                    "and a.prod_code=:prod_code\n" +
                    "and b.is_valid = N'y'";
            DataTable dataTable = masterDaoHelper.select(query,params);
            // num counts listed codes that differ from this row's tp_code; num equal to the list
            // size means the code is absent. With rows A and B and tp_code C, num is 2 = size, so
            // it throws; with tp_code A, num is 1 and it passes. An empty list skips this test.
            int num = 0;
            if(dataTable.isNotEmpty()){
                for (DataRow row:dataTable.getRows()
                ) {
                    if(!dataRow.getString("tp_code").equals(row.getString("tp_code"))){
                        num++;
                    }
                }
                if(num == dataTable.size()){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0138",checkHelper.getColumnNameAndValue(params,"tp_code"),
                            checkHelper.getColumnNameAndValue(params,"prod_code")));
                }
            }
            // tmp_tp holds the valid routes of the submitted phase, and tmp_fixtp those also bound
            // to the product. The union returns tp_code from tmp_fixtp, or from tmp_tp only when
            // tmp_fixtp is empty, so an unbound product accepts any valid route of the phase.
            query = "with tmp_tp as (\n" +
                    "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.org_code,ims_org.org_name\n" +
                    "from bs_tp\n" +
                    "left join ims_org on ims_org.org_code = bs_tp.org_code \n" +
                    "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid=N'y'\n" +
                    ")\n" +
                    ",\n" +
                    "tmp_fixtp as (\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name\n" +
                    "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code and prod_code=:prod_code and is_valid=N'y' and a.tp_code=x.tp_code)\n" +
                    ")\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name from tmp_fixtp where tp_code=:tp_code\n" +
                    "union all\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name from tmp_tp where not exists(select 1 from tmp_fixtp) and tp_code=:tp_code ";

            dataTable = masterDaoHelper.select(query,params);
            // No row means the submitted tp_code is neither a bound route nor, for an unbound
            // product, a valid route of the phase.
            if(dataTable.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0138",checkHelper.getColumnNameAndValue(params,"tp_code"),
                        checkHelper.getColumnNameAndValue(params,"prod_code")));
            }
        }
        //检测工艺是否为产品可用工艺
        if (CoreUtils.bitIsSet(checkType, 16777216L)) {
            // Bit 2^24 repeats the 2^12 sequence; it differs only in writing some is_valid
            // literals without the N prefix.
            if (!dataRow.getString("phase_code").equals(params.getString("phase_code"))) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"tp_code","phase_code"));
            }
            String query = "select a.tp_code from bs_fixtp a\n" +
                    "left join bs_tp b on a.org_code =b.org_code and a.tp_code =b.tp_code \n" +
                    "where a.org_code=:org_code\n" +
                    "and a.prod_code=:prod_code\n" +
                    "and b.is_valid = 'y' ";
            DataTable dataTable = masterDaoHelper.select(query,params);
            int num = 0;
            if(dataTable.isNotEmpty()){
                for (DataRow row:dataTable.getRows()
                ) {
                    if(!dataRow.getString("tp_code").equals(row.getString("tp_code"))){
                        num++;
                    }
                }
                if(num == dataTable.size()){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0138",checkHelper.getColumnNameAndValue(params,"tp_code"),
                            checkHelper.getColumnNameAndValue(params,"prod_code")));
                }
            }
            query = "with tmp_tp as (\n" +
                    "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.org_code,ims_org.org_name\n" +
                    "from bs_tp\n" +
                    "left join ims_org on ims_org.org_code = bs_tp.org_code \n" +
                    "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid='y'\n" +
                    ")\n" +
                    ",\n" +
                    "tmp_fixtp as (\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name\n" +
                    "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code and prod_code=:prod_code and is_valid=N'y' and a.tp_code=x.tp_code)\n" +
                    ")\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name from tmp_fixtp where tp_code=:tp_code\n" +
                    "union all\n" +
                    "select global_id,tp_code,tp_name,is_valid,org_code,org_name from tmp_tp where not exists(select 1 from tmp_fixtp) and tp_code=:tp_code ";

            dataTable = masterDaoHelper.select(query,params);
            if(dataTable.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0138",checkHelper.getColumnNameAndValue(params,"tp_code"),
                        checkHelper.getColumnNameAndValue(params,"prod_code")));
            }
        }
        //检测工艺工序是否与工单工序一致
        if (CoreUtils.bitIsSet(checkType, 262144L)) {
            // Bit 2^18 compares the submitted phase_code with the row's, and names mo_code in the
            // message alongside both phases.
            if (!params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
                String phaseCode = dataRow.getString("phase_code");
                String tpCode = dataRow.getString("tp_code");
                String message = messageHelper.getAsFormat("mas.msg.0289", tpCode, phaseCode, params.getString("mo_code"), params.getString("phase_code"));
                throw new BusinessException(message);
            }
        }
        //检测工艺下是否有作业类型为2的工步
        if (CoreUtils.bitIsSet(checkType, 524288L)) {
            // Bit 2^19 binds org_code and tp_code from the loaded row itself. Any step with
            // wp_work_type 2 fails, and the message names the wp_code of the returned row.
            String sql = "select * from bs_tpwp where org_code=:org_code and tp_code =:tp_code and wp_work_type =2";
            DataRow row = masterDaoHelper.selectOne(sql,dataRow);
            if (null != row) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2043", row.getString("wp_code")));
            }
        }
        //检测归属wp是否批量QC
        if (CoreUtils.bitIsSet(checkType, 1048576L)) {
            // Bit 2^20 fails on a step with is_bat_qc 'y'. The bit 2^15 helper tests the same
            // column but reports it under a different message key.
            String sql = "select * from bs_tpwp where org_code=:org_code and tp_code =:tp_code and is_bat_qc = 'y' ";
            DataRow row = masterDaoHelper.selectOne(sql,dataRow);
            if (null != row) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3307", row.getString("wp_code")));
            }
        }
    }


    /**
     * Skips when no prod_code is submitted. Otherwise the row's tp_code must appear among the
     * valid routes whose phase equals the product material's phase.
     */
    private void checkTpIsProdNot(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("prod_code")) {
            return;
        }
        // ver_count counts non-null prod_fixtp_ver over the whole result, because of over (). AND
        // binds before OR, so once any version exists only versioned rows remain; with none, all
        // rows remain. Versions on route A alone leave only A, so route B then fails. The is_def
        // ordering does not affect the outcome.
        String sql = "select t.* from (select a.tp_code,a.tp_name ,x.is_def ,bm.prod_fixtp_ver ,count(bm.prod_fixtp_ver) over () ver_count\n" +
                "  from bs_tp a\n" +
                "  join bs_mtrl m on m.org_code =a.org_code and m.phase_code =a.phase_code \n" +
                "  left join bs_fixtp x on  x.org_code=a.org_code \n" +
                "  and x.prod_code=m.mtrl_code  \n" +
                "  and x.is_valid='y'\n" +
                "  and a.tp_code=x.tp_code\n" +
                "  and x.bom_side =0 \n" +
                "left join bs_fixtp_mas bm on bm.prod_fixtp_code =x.prod_fixtp_code and bm.org_code =x.org_code  \n" +
                " where a.org_code=:org_code and m.mtrl_code=:prod_code and a.is_valid='y' ) t\n" +
                " where t.ver_count>0 and t.prod_fixtp_ver is not null or t.ver_count=0 \n" +
                "  order by case when t.is_def ='y' then 0 " +
                " else 1 end";
        DataTable dts = masterDaoHelper.select(sql,params);
        // Both the empty result and the missing tp_code give the same message mas.msg.2043.
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2043", dataRow.getString("tp_code"), params.getString("prod_code"));
            throw new BusinessException(msg);
        }else{
            String tpCode= dataRow.getString("tp_code");
            // Matches the loaded row's tp_code, not the submitted one.
            List<DataRowImpl> list=dts.stream().filter(b-> tpCode.equals(b.getString("tp_code")) ).collect(Collectors.toList());
            if (list.isEmpty()) {
                String msg = messageHelper.getAsFormat("mas.msg.2043", dataRow.getString("tp_code"), params.getString("prod_code"));
                throw new BusinessException(msg);
            }
        }
    }

    //检测工艺是否在产品可选工艺中（产品无固定工艺时不检测）
    private void checkBsWpparmTp(DataRow params, DataRow dataRow) {
        // Any of the four missing params skips the check silently rather than failing.
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("phase_code")
                || params.notExistsOrIsEmpty("prod_code") || params.notExistsOrIsEmpty("tp_code")
        ){
            return;
        }
        if (params.existsAndNotEmpty("prod_code")) {
            // A product with no bs_fixtp row at all, valid or not, is not checked.
            String sql = "select 1 from bs_fixtp where org_code =:org_code and prod_code =:prod_code ";
            DataRow t = new DataRowImpl();
            t.addAll(params, new String[]{"org_code", "prod_code"});
            if (!masterDaoHelper.hasData(sql, t)) {
                return;
            }
        }

        // Same fixed-or-phase fallback as the bit 2^12 query, with is_valid bound as 'y'. The
        // outer filter keeps only the submitted tp_code, so a null result means the route is not
        // selectable for this product.
        String sql = "select * from (\n" +
                "select global_id,tp_code,tp_name,is_valid,org_code,org_name,remark\n" +
                "from\n" +
                "(with tmp_tp as (\n" +
                "select bs_tp.global_id,bs_tp.tp_code,bs_tp.tp_name,bs_tp.is_valid,bs_tp.remark,bs_tp.org_code,ims_org.org_name\n" +
                "from bs_tp\n" +
                "left join ims_org on ims_org.org_code = bs_tp.org_code\n" +
                "where bs_tp.org_code=:org_code and bs_tp.phase_code=:phase_code and bs_tp.is_valid=:is_valid\n" +
                "),\n" +
                "tmp_fixtp as (\n" +
                "select * \n" +
                "from tmp_tp a where exists(select 1 from bs_fixtp x where x.org_code=:org_code\n" +
                "and is_valid=:is_valid and a.tp_code=x.tp_code and prod_code=:prod_code)\n" +
                ")\n" +
                "select * from tmp_fixtp\n" +
                "union all\n" +
                "select * from tmp_tp where not exists(select 1 from tmp_fixtp)) bs_tp_wpparm\n" +
                ") xx where xx.org_code = :org_code and xx.tp_code = :tp_code";
        // temp carries only the bound values the query needs, with is_valid fixed to 'y'.
        DataRow temp = new DataRowImpl();
        temp.setObject("is_valid","y");
        temp.addAll(params,new String[]{"org_code","tp_code","prod_code","phase_code"});
        DataRow tpRow = masterDaoHelper.selectOne(sql,temp);
        if (null == tpRow) {
            String tpCode = params.getString("tp_code");
            String orgCode = params.getString("org_code");
            String prodCode = params.getString("prod_code");
            String message = messageHelper.getAsFormat("bs.msg.0231", orgCode, prodCode, tpCode);
            throw new BusinessException(message);
        }
    }

    //是否有批量QC工步
    private void checkTpIsBatQc(DataRow params, DataRow dataRow) {
        // Steps are read for the loaded row's org_code and tp_code. The exception thrown inside
        // forEach leaves the loop, so only the first is_bat_qc 'y' step is reported.
        String sql = "select wp_code,is_bat_qc from bs_tpwp where org_code=:org_code and tp_code = :tp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(dataRow,new String[]{"org_code","tp_code"});
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }
        dts.forEach(b->{
            if("y".equals(b.getString("is_bat_qc"))){
                String msg = messageHelper.getAsFormat("bs.msg.2581", b.getString("wp_code"));
                throw new BusinessException(msg);
            }
        });
    }

    //是否有TF工步
    private void checkTpIsTf(DataRow params, DataRow dataRow) {
        // Same pattern as the batch QC helper, rejecting on the first step whose is_tf_lb is 'y'.
        String sql = "select is_tf_lb,wp_code from bs_tpwp where org_code=:org_code and tp_code = :tp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(dataRow,new String[]{"org_code","tp_code"});
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }
        dts.forEach(b->{
            if("y".equals(b.getString("is_tf_lb"))){
                String msg = messageHelper.getAsFormat("bs.msg.2580", b.getString("wp_code"));
                throw new BusinessException(msg);
            }
        });

    }

    //是否有带返工工艺的不良处理工步
    private void checkTpIsNgdealRework(DataRow params, DataRow dataRow) {
        // A step fails only when it is flagged is_ngdeal_wp 'y' and also has a non-empty
        // rework_tp_code; flagged steps without a rework route pass.
        String sql = "select * from bs_tpwp where org_code=:org_code and tp_code = :tp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(dataRow,new String[]{"org_code","tp_code"});
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }
        dts.forEach(b->{
            if("y".equals(b.getString("is_ngdeal_wp")) && b.existsAndNotEmpty("rework_tp_code")){
                String msg = messageHelper.getAsFormat("bs.msg.2589", b.getString("wp_code"));
                throw new BusinessException(msg);
            }
        });
    }

    //是否研发工艺
    private void checkTpIsRnd(DataRow params, DataRow dataRow) {
        // Rejects on the first step whose is_rnd_wp_type equals 2; other values pass.
        String sql = "select * from bs_tpwp where org_code=:org_code and tp_code = :tp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(dataRow,new String[]{"org_code","tp_code"});
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }
        dts.forEach(b->{
            if(b.getInt("is_rnd_wp_type") == 2){
                String msg = messageHelper.getAsFormat("bs.msg.2594", b.getString("wp_code"));
                throw new BusinessException(msg);
            }
        });
    }

    /**
     * 检测产品工序与工艺工序是否一致
     *
     * @param params
     */
    private void checkTpOrProdCode(DataRow params, DataRow dataRow) {
        // checkHelper's checkDataRow runs on prod_code and then phase_code with flag 5 before the
        // comparison, so anything those calls reject stops here first.
        checkHelper.checkDataRow(params, "prod_code", 5L);
        checkHelper.checkDataRow(params, "phase_code", 5L);
        if (dataRow != null && !params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
            String messageProdCode = messageHelper.get("column.prod_code");
            String prodCode = params.getString("prod_code");
            String messagePhaseCode = messageHelper.get("column.phase_code");
            String phaseCode = params.getString("phase_code");
            String messageTpCode = messageHelper.get("column.tp_code");
            String tpCode = dataRow.getString("tp_code");
            String messagePhaseCode2 = messageHelper.get("column.phase_code");
            String phaseCode2 = dataRow.getString("phase_code");
            // bs.msg.0372 takes four label/value pairs: product and phase from params, then route
            // and phase from the loaded row.
            String message = messageHelper.getAsFormat("bs.msg.0372", messageProdCode, prodCode, messagePhaseCode, phaseCode, messageTpCode, tpCode, messagePhaseCode2, phaseCode2);
            throw new BusinessException(message);
        }
    }

    //检测产品是否绑定该工艺且有效
    private void checkTpWpparmFixtpProdCode(DataRow params, final DataRow dataRow) {
        // Looks up the bs_fixtp binding with org_code, prod_code and tp_code all taken from
        // params, not from the loaded row.
        checkHelper.checkParams(params, "prod_code", 5L);
        String sql = "select global_id ,org_code ,prod_code ,tp_code ,is_def ,is_valid  from bs_fixtp \n" +
                "where 1=1 and org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code ";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        // A missing binding reports bs.msg.0231, the same key checkBsWpparmTp uses.
        if (null == row) {
            String tpCode = params.getString("tp_code");
            String orgCode = params.getString("org_code");
            String prodCode = params.getString("prod_code");
            String message = messageHelper.getAsFormat("bs.msg.0231", orgCode, prodCode, tpCode);
            throw new BusinessException(message);
        }

        // Only an is_valid of exactly 'n' fails; any other value, including null, passes.
        if("n".equals(row.getString("is_valid"))){
            String tpCode = params.getString("tp_code");
            String orgCode = params.getString("org_code");
            String prodCode = params.getString("prod_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2044", orgCode,prodCode,tpCode));
        }

    }

    //检测工艺工序是否与参数中的工序一致
    private void checkTpWpparmPhase(DataRow params, final DataRow dataRow) {
        checkHelper.checkParams(params, "phase_code", 5L);

        // Unlike checkTpOrProdCode, the message shows only the loaded row's tp_code and
        // phase_code, not the submitted phase.
        if (dataRow != null && !params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
            String columnPhaseCode = messageHelper.get("column.phase_code");
            String columnTpCode = messageHelper.get("column.tp_code");
            String phaseCode = dataRow.getString("phase_code");
            String tpCode = dataRow.getString("tp_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", columnTpCode, tpCode, columnPhaseCode, phaseCode);
            throw new BusinessException(message);
        }
    }
}
