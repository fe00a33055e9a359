package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPreTranService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    private void analystReDsOldMoLoc(DataRow params, DataRow row) {
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        String sql = "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n" +
                " case when b.is_use_sku='y' then a.sku_code else null end sku_code\n" +
                "from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code =:mo_code \n" +
                "and b.mtrl_spcl in (1,4,5)";
        String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
        // bsp0001 picks how strictly materials must be present in bs_mn_mtrl. With 0, only rows
        // with tn_qty>0 count; any other value accepts any matching row.
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"),
                bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                    "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        sql += temp;
        DataTable dts = masterDaoHelper.select(sql, in);
        // An order with no matching material locations aborts instead of storing an empty
        // ds_old_mo_loc.
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_old_mo_loc", dts);
    }

    private void analystReMoDataParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3);
        checkHelper.checkParams(params, new String[]{"pt_list", "pl_list"}, 1);
    }

    private void analystReDsNewMo(DataRow params, DataRow row) {
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        //组织班组与生产线
        setPtOrPlList(params);
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);

        String sql = "select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" +
                "cast(0 as numeric(10, 2))  mes_mtrl_wp_rate,\n" +
                "cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" +
                "a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" +
                ",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" +
                "from bs_mo a\n " +
                " inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" +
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
        // Only orders created within the last 180 days of server time are candidates.
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");
        //班组
        if (!ptList.isEmpty()) {
            sql += " and a.pt_code in (:pt_list) ";
            in.setObject("pt_list", ptList);
        }
        //生产线
        if (!plList.isEmpty()) {
            sql += " and b.pl_code in (:pl_list) ";
            in.setObject("pl_list", plList);
        }
        // In SQL, "=" never matches null. An order without mo_grp therefore needs the explicit "is
        // null" branch to find other ungrouped orders.
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql = sql + " and a.mo_grp = :mo_grp";
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql = sql + " and a.mo_grp is null";
        }
        //客户编码 根据条件判断是否执行客户过滤 and 目标工单的客户编码 等于 调拨完成的客户编码 入参中包含客户编码的时候，才执行相应过滤
        if (params.existsAndNotEmpty("cust_code")){
            sql+= " and a.cust_code = :cust_code";
            in.setObject("cust_code",params.getObject("cust_code"));
        }
        // Ordering by planned start puts the earliest scheduled candidate first.
        sql += " order by b.pbdate ";
        DataTable dts = masterDaoHelper.select(sql, in);
        // No candidate order aborts the operation rather than returning an empty set.
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo", dts);
    }

    private void ckPtOrPlList(DataRow params) {
        // Missing or empty lists are replaced with new mutable lists, because setList adds to them
        // in place.
        if (params.notExistsOrIsEmpty("pt_list")) {
            List<String> ptList = new ArrayList<>();
            params.setObject("pt_list", ptList);
        }
        if (params.notExistsOrIsEmpty("pl_list")) {
            List<String> plList = new ArrayList<>();
            params.setObject("pl_list", plList);
        }
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        boolean flag = true;
        // "end" is set to "y" only when both lists are non-empty. An empty one is left empty here,
        // for setList to fill.
        if (ptList.isEmpty() || plList.isEmpty()) {
            flag = false;
        }
        if (flag) {
            params.setString("end", "y");
        }
    }

    private void setPtOrPlListParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
    }

    private void setList(DataRow params) {
        List<String> ptList = params.getObject("pt_list", List.class);
        List<String> plList = params.getObject("pl_list", List.class);
        // This relies on setArGetData having filled temp_row with bs_mo_fm_hd and mo_sched_hd.
        DataRow row = params.getObject("temp_row", DataRow.class);
        if (ptList.isEmpty()) {
            DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
            if (moHd.existsAndNotEmpty("pt_code")) {
                // This adds to the list held in params, so the caller's pt_list changes. The
                // order's own team is used only when none was given.
                ptList.add(moHd.getString("pt_code"));
            }
        }
        if (plList.isEmpty()) {
            // With is_pl_list_null = y, the line list stays empty, which later means no line
            // filter at all.
            if (params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))) {
                return;
            }
            DataRow dataRow = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
            if (dataRow.existsAndNotEmpty("pl_code")) {
                plList.add(dataRow.getString("pl_code"));
            }
        }
    }

    private void setArGetData(DataRow params) {
        // Lookups are kept in temp_row, so later calls with the same params reuse them instead of
        // querying again.
        if (params.notExists("temp_row")) {
            params.setObject("temp_row", DataRowImpl.create());
        }
        DataRow row = params.getObject("temp_row", DataRow.class);
        if (row.notExists("mo_sched_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_sched_hd", dataRow);
        }
        if (row.notExists("bs_mo_fm_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("bs_mo_fm_hd", dataRow);
        }
    }

    private void analystReGetMo(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    private void cancelMotfsAddLog(DataRow params) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00019");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0322"));
        bsService.insertBsDocLog(bsLogDto);
    }

    private void cancelMotfsDelMoTf(DataRow params) {
        DataRow del = new DataRowImpl();
        del.setObject("old_tf_code", params.getObject("tf_code"));
        // The delete is keyed only on old_tf_code. The same row is logged as log_data, so the log
        // records which key was removed.
        masterDaoHelper.deleteTable("bs_mo_tf", del);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "d");
        logParams.setObject("log_data", del);
        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0322"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        // The new values come straight from params, and both binding flags are always logged as
        // "n", matching what the update and insert write.
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));//工单物料调拨类型
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));//调拨后工单状态
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));//工装调拨类型
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));//岗位人员{1:随机调拨,2:指定调拨 }
        otherBsLogRow.setObject("is_rx_bind_k", "n");//接收前原单
        otherBsLogRow.setObject("is_rx_bind_c", "n");//完成后原单
        // The old_ values are logged only when an existing transfer was loaded.
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));//接收前原单
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));//完成后原单
        }
        bsLogDto.getBody().setObject("remark", this.messageHelper.get("mes.msg.0241"));
        bsService.insertBsDocLog(bsLogDto);
    }

    private void saveUpMoTfsUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // Only one of saveUpMoTfsUp and saveUpMoTfsAdd writes for a given row. This one runs only
        // when bs_mo_tf_is_empty is absent, and it then needs bs_mo_tf_hd in row.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        // Each new value is paired with its old_ value from bs_mo_tf_hd. Because up is also the
        // log_data below, the log holds both before and after.
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));//工单物料调拨类型
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));//调拨后工单状态
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", "n");//接收前原
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", "n");//完成后原
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));//工装调拨类型
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));//岗位人员{1:随机调拨,2:指定调拨 }
        //判断是否需要处理目标工单相关信息
        if (params.existsAndNotEmpty("mo_code_t")) {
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
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // This is the mirror of saveUpMoTfsUp and runs only when bs_mo_tf_is_empty is present.
        // Swapping either test would insert a second bs_mo_tf or update a missing one.
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // A new tf_code comes from the BS_TF_CODE numbering rule before the insert, so each call
        // uses up one number.
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.addAll(tf, new String[]{"org_code", "mo_code", "prod_code", "pl_code"});
        in.addAll(params, new String[]{"mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type"});
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        // The target columns are only written when mo_code_t is given. Otherwise the insert leaves
        // them unset.
        if (params.existsAndNotEmpty("mo_code_t")) {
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
        logParams.setObject("remark", this.messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void saveUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"tf_mo_stat", "mtrl_tf_type",
                "mtool_tf_type", "post_tf_type", "tf", "row"}, 3);
    }

    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // mo_stat 4 means the order is frozen and cannot be transferred.
        if (4 == dataRow.getInt("mo_stat")) {//工单已冻结
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            // A locked order with no lock time cannot be aged, so it is rejected instead of being
            // treated as expired.
            if (null == tfLockDate) {
                String msg = this.messageHelper.getAsFormat("common.detail.not.empty",
                        new Object[]{this.messageHelper.getColumn("tf_lock_date")});
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();//当前时间
            //当前时间 - 锁定时间 <= 3分钟
            if (currTime.getTime() - tfLockDate.getTime() <= 180000) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0319",
                        new Object[]{tf.getObject("mo_code")});
                throw new BusinessException(msg);
            }
        }
        // Orders with is_prochk = n are rejected, matching the is_prochk = y filter used when
        // listing target orders.
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = this.messageHelper.getColumn("mo_code");
            String msg = this.messageHelper.getAsFormat("mes.msg.0220",
                    new Object[]{paramMoCode, dataRow.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        // Cancelled orders are rejected, matching the is_cancel = n filter used for targets.
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = this.messageHelper.getColumn("mo_code");
            String msg = this.messageHelper.getAsFormat("mes.msg.0321",
                    new Object[]{paramMoCode, dataRow.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        DataRow row = params.getObject("row", DataRow.class);
        // mo_hd is stored only after every check passes. saveUpMoTfsLog reads it from row.
        row.setObject("mo_hd", dataRow);
    }

    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        // Without a tf_code there is no existing transfer, and bs_mo_tf_hd is left unset in row.
        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }
        String tfCode = tf.getString("tf_code");

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, " +
                "tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, " +
                "tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type " +
                "from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // A tf_code that matches no row for this org is an error, not a new transfer.
        if (null == dataRow) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0318",
                    new Object[]{tf.getObject("mo_code")});
            throw new BusinessException(msg);
        }
        //tf_stat <> 2 已删除的业务
        if (2 == dataRow.getInt("tf_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tf_hd", dataRow);
    }

}
