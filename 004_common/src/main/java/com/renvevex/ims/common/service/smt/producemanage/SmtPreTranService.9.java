package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service steps for moving an order's transfer to a target order, with the local per-user settings
 * and report data that go with it; each step takes the shared params row and puts its output there
 * or in "row".
 */
public class SmtPreTranService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * Finds candidate target orders for the order in "mo_hd" and stores them in "row" under
     * "ds_new_mo".
     */
    private void analystReDsNewMo(DataRow params, DataRow row) {

        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        setPtOrPlList(params);
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        String sql = "select  a.mo_type,a.global_id,cast (0 as numeric(10,2)) mes_tj_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_pos_rate,\n" +
                "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" +
                "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" +
                ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" +
                "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n" +
                "where a.mo_type in (0,3) \n" +
                "  and a.mo_stat in (1,2,5) \n" +
                "  and a.phase_code=:phase_code \n" +
                "  and a.is_prochk=:is_prochk \n" +
                "  and a.include_pos=1   and a.is_cancel=:is_cancel\n" +
                "  and a.mo_code<>:mo_code\n" +
                "  and a.org_code=:org_code\n" +
                "  and b.pbdate between :start and :end\n" +
                "  and a.created_date >:created_date";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));  // 默认180天内新生成的工单
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");

        // setPtOrPlList must leave both lists non-null; an empty list adds no filter instead of
        // matching nothing.
        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        // With no group on the source order, only orders that also have no group match.
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql += " and a.mo_grp = :mo_grp";
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql += " and a.mo_grp is null";
        }
        if (params.existsAndNotEmpty("cust_code")) {
            sql += " and a.cust_code = :cust_code";
            in.setObject("cust_code", params.getObject("cust_code"));
        }

        // Appended last because every filter above must come before ORDER BY.
        sql += " order by b.pbdate ";
        DataTable dts = masterDaoHelper.select(sql, in);
        // No candidate order is an error, not an empty result.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo", dts);

    }


    /**
     * Loads the order header into "row" under "mo_hd", which analystReDsNewMo reads.
     */
    private void analystReGetMo(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    private void cancelMotfsAddLog(DataRow params) {
        masterDaoHelper.getServerDateTime();
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00019");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0322"));
        bsService.insertBsDocLog(bsLogDto);

    }


    private void cancelMotfsDelMoTf(DataRow params) {
        // The same row is the delete condition and the logged data.
        DataRow del = new DataRowImpl();
        del.setObject("old_tf_code", params.getObject("tf_code"));
        masterDaoHelper.deleteTable("bs_mo_tf", del);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "d");
        logParams.setObject("log_data", del);
        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0322"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // This runs only when checkUpMoTfsTfIsNotEmpty loaded "bs_mo_tf_hd"; if the empty-marker
        // was set, that header is absent.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);

        // Each field is paired with its old_ value from the stored row, and the same row is logged
        // below, so the log entry holds both values.
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));

        // The target order comes from "mo_hd_new" in "row", not from params, so that header must
        // already be set whenever mo_code_t is given.
        if(params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            up.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
        } else {
            up.setNull("mo_code_t");
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setNull("prod_code_t");
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setNull("pl_code_t");
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));

        }


        masterDaoHelper.updateTable("bs_mo_tf", up);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", up);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // This runs only when checkUpMoTfsTfIsEmpty set the marker, so exactly one of this method
        // and saveUpMoTfsUp writes per call.
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // The transfer code is generated per organization from the BS_TF_CODE rule.
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.addAll(tf, "org_code", "mo_code", "prod_code", "pl_code");
        in.addAll(params, "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type");
        in.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        in.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        // Status 1 is the state that checkUpMoTfsTfIsEmpty looks for, so a second new transfer for
        // the same order is refused.
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
        }

        masterDaoHelper.insertTable("bs_mo_tf", in);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsParams(DataRow params) {
        // Same as checkUpMoTfsParams plus "row", which the save steps write into and read from.
        checkHelper.checkParams(params,
                new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf", "row"}, 3L);
    }

    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.addAll(tf, "org_code", "mo_code");
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // Orders in status 4 cannot take a transfer.
        if (4 == dataRow.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            // A locked order with no lock date cannot be timed, so it is rejected rather than
            // treated as unlocked.
            if (null == tfLockDate) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("tf_lock_date"));
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();
            // The lock window is 3 * 60 * 1000 = 180000 ms; a lock set at 10:00:00 blocks this
            // order until just after 10:03:00, and exactly 180000 ms later is still blocked.
            if (currTime.getTime() - tfLockDate.getTime() <= 3 * 60 * 1000L) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", tf.getObject("mo_code"));
                throw new BusinessException(msg);
            }

        }
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0220", paramMoCode, dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0321", paramMoCode, dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }

        // Later save steps read the order header from "row" under "mo_hd", so this must run before
        // them.
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
    }

    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        // This check applies only to an existing transfer; a blank tf_code is handled by
        // checkUpMoTfsTfIsEmpty.
        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tf.getObject("tf_code"));
        in.setObject("org_code", tf.getObject("org_code"));

        String sql = "select * from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }

        // A transfer in status 2 cannot be changed.
        if (2 == dataRow.getInt("tf_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        // Stored for saveUpMoTfsUp, which reads the old values from it.
        row.setObject("bs_mo_tf_hd", dataRow);
    }

    private void checkUpMoTfsTfIsEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // This check applies only to a new transfer; a given tf_code is handled by
        // checkUpMoTfsTfIsNotEmpty.
        if (tf.existsAndNotEmpty("tf_code")) {
            return;
        }

        DataRow in = new DataRowImpl();
        in.addAll(tf, "org_code", "mo_code");

        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0317", in.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // Only the presence of this key matters to the save steps, not its value.
        row.setObject("bs_mo_tf_is_empty", "y");
    }

    private void checkUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf"}, 3L);
    }

    /**
     * The setting is keyed by the current user and menu; "result" is null when none is stored.
     */
    private void queryLocalPrmData(DataRow params) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";

        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        params.setObject("result", dataRow);

    }

    private void queryLocalPrmParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
    }

    private void upLocalPrmAdd(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        in.setObject("local_prm_code", requestHelper.getMenuCode());
        // The display name is built from the menu's name key.
        in.setObject("local_prm_name", messageHelper.getAsFormat("mes.msg.0229",
                messageHelper.get("menu_name_key." + requestHelper.getMenuCode())));
        in.setObject("local_prm_value", params.getObject("local_prm_value"));
        in.setObject("is_valid", "y");
        masterDaoHelper.insertTable("bs_local_prm", in);

    }


    /**
     * Uses old_ keys for the delete condition; deletion happens only when a row for this user and
     * menu is found.
     */
    private void upLocalPrmDel() {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and local_prm_code =:old_local_prm_code ";

        DataRow in = new DataRowImpl();
        in.setObject("old_user_code", requestHelper.getUser().getUserCode());
        in.setObject("old_local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null != dataRow) {
            masterDaoHelper.deleteTable("bs_local_prm", in);
        }
    }

    /**
     * 按 tf_m_stat 将 tb_result 拆分到 result_1/result_2/result_3，tb_result_db 放入 result_4
     *
     * @param params
     */
    private void statementsSepData(DataRow params) {
        // All four result keys are always present, even when the input is empty.
        DataRow result = new DataRowImpl();
        params.setObject("result", result);
        DataTable result1 = new DataTable();
        DataTable result2 = new DataTable();
        DataTable result3 = new DataTable();
        result.setObject("result_1", result1);
        result.setObject("result_2", result2);
        result.setObject("result_3", result3);
        // result_4 defaults to an empty table and is replaced only when tb_result_db has a first
        // row with a mo_code.
        result.setObject("result_4", new DataTable());
        if (params.existsAndNotEmpty("tb_result_db")) {
            DataTable tbResultDb = params.getObject("tb_result_db", DataTable.class);
            if (tbResultDb.isNotEmpty() && tbResultDb.get(0).existsAndNotEmpty("mo_code")) {
                result.setObject("result_4", tbResultDb);
            }
        }

        if (params.existsAndNotEmpty("tb_result")) {
            DataTable tbResutl = params.getObject("tb_result", DataTable.class);
            // Rows whose tf_m_stat is not 1, 2 or 3 land in none of the tables.
            tbResutl.forEach(
                    b -> {
                        if (b.getInt("tf_m_stat") == 1) {
                            result1.add(b);
                        } else if (b.getInt("tf_m_stat") == 2) {
                            result2.add(b);
                        } else if (b.getInt("tf_m_stat") == 3) {
                            result3.add(b);

                        }
                    }
            );
        }
    }

    private void statementsQueryData(DataRow params) {
        DataRow mo = new DataRowImpl();
        mo.setObject("model_code", "bs_mo");
        mo.setObject("org_code", params.getObject("org_code"));
        mo.setObject("mo_code", params.getObject("mo_code"));
        mo.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(mo);

        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("org_code"));
        in.setObject("fm", params.getObject("mo_code"));
        in.setObject("tfy", params.getObject("mtrl_tf_type"));
        in.setObject("tm", params.getObject("mo_code_t"));
        in.setObject("ms", params.getObject("tf_mo_stat"));
        in.setObject("fk", params.getObject("is_rx_bind_k"));
        in.setObject("fc", params.getObject("is_rx_bind_c"));
        // fns_mo_flg is passed on even when empty, unlike the optional keys below, which are
        // passed only when non-empty.
        if (params.exists("fns_mo_flg")) {
            in.setObject("fns_mo_flg", params.getObject("fns_mo_flg"));
        }
        if (params.existsAndNotEmpty("init_pbdate_re")) {
            in.addAll(params, "init_pbdate_re");
        }
        if (params.existsAndNotEmpty("init_pedate_re")) {
            in.addAll(params, "init_pedate_re");
        }
        if (params.existsAndNotEmpty("pt_list")) {
            in.addAll(params, "pt_list");
        }
        if (params.existsAndNotEmpty("pl_list")) {
            in.addAll(params, "pl_list");
        }
        if (params.existsAndNotEmpty("this_t_qty")) {
            in.setObject("this_t_qty", params.getObject("this_t_qty"));
        }
        // The source order's group picks the report; the order header is loaded above.
        if (dataRow.notExistsOrIsEmpty("mo_grp")) {
            // 无工单组：非合并工单报表
            getTyNoMergeMoTfReport(in);
        } else {
            // 有工单组：合并工单报表
            getTyMergeMoTfReport(in);
        }
        // The report may leave out either table, so only the keys it set are copied back.
        if (in.exists("tb_result")) {
            params.addAll(in, "tb_result");
        }
        if (in.exists("tb_result_db")) {
            params.addAll(in, "tb_result_db");

        }

    }

}
