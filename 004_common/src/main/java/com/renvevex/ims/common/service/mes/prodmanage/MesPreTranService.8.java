package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

    /**
     * 判断结转单是否为空<br>
     * 传入参数inJsonParam(A) tf<br>
     *
     * @param inParam inParams
     */
    private void checkUpMoTfsTfIsEmpty(DataRow inParam) {
        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow tf = inParam.getObject("tf", DataRow.class);
        // A tf that already has a code skips the check. Otherwise any open carry-over (tf_stat 1)
        // on the same order is rejected. The row must already exist, which checkUpMoTfsParams
        // guarantees.
        if (tf.existsAndNotEmpty("tf_code"))
            return;
        DataRow temp1 = new DataRowImpl();
        temp1.setObject("org_code", tf.getObject("org_code"));
        temp1.setObject("mo_code", tf.getObject("mo_code"));
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (masterDaoHelper.hasData(sql, temp1)) {
            String msg = messageHelper.getAsFormat("mes.msg.0960", temp1.getObject("mo_code"));
            throw new BusinessException(msg);
        } else {
            // Marks the row so later steps know no open carry-over exists for this order.
            row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
        }
    }

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 结转规则及基础信息检查<br>
     * 传入参数inJsonParam(A) tf_mo_stat、mtrl_tf_type、mtool_tf_type、post_tf_type、tf<br>
     * outJsonParam(A) row: 返回信息map<br>
     *
     * @param inJsonParam 入参
     */
    private void checkUpMoTfsParams(DataRow inJsonParam) {
        checkHelper.checkParams(inJsonParam, new String[] { "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type",
                "post_tf_type", "tf" }, 3);

        // Creates row so later steps can write results without null checks. An existing row is
        // kept.
        if (inJsonParam.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            inJsonParam.setObject("row", row);
        }

    }

    private void queryLocalPrmData(DataRow inParam) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and "
                + "local_prm_code =:local_prm_code and is_valid = 'y' ";

        DataRow temp1 = new DataRowImpl();
        temp1.setObject("user_code", requestHelper.getUser().getUserCode());

        // The same code rule (menu code plus the optional key_ex suffix) is used in
        // queryLocalPrmData, upLocalPrmAdd and upLocalPrmDel, so all three address one record. For
        // example, menu "M01" with key_ex "_a" gives "M01_a".
        if (inParam.existsAndNotEmpty("key_ex"))
            temp1.setObject("local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            temp1.setObject("local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
        inParam.setObject("result", dataRow);

    }

    private void upLocalPrmAdd(DataRow inParam) {

        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        if (inParam.existsAndNotEmpty("key_ex"))
            in.setObject("local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            in.setObject("local_prm_code", requestHelper.getMenuCode());

        // The caller's ims_menu_msg wins. Otherwise the name is formatted from the menu name
        // message of the current menu.
        if (inParam.existsAndNotEmpty("ims_menu_msg"))
            in.setObject("local_prm_name", inParam.getObject("ims_menu_msg"));
        else
            in.setObject("local_prm_name", messageHelper.getAsFormat("mes.msg.0229",
                    messageHelper.get("menu_name_key." + requestHelper.getMenuCode())));
        in.setObject("local_prm_value", inParam.getObject("local_prm_value"));
        // New records are always valid, so the lookups filtered on is_valid 'y' find them.
        in.setObject("is_valid", "y");
        masterDaoHelper.insertTable("bs_local_prm", in);
    }

    private void upLocalPrmDel(DataRow inParam) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and "
                + "local_prm_code =:old_local_prm_code and is_valid = 'y' ";

        DataRow temp1 = new DataRowImpl();
        temp1.setObject("old_user_code", requestHelper.getUser().getUserCode());
        if (inParam.existsAndNotEmpty("key_ex"))
            temp1.setObject("old_local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            temp1.setObject("old_local_prm_code", requestHelper.getMenuCode());
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);

        // Deletion only happens when a valid record exists. With no match, nothing is removed.
        if (null != dataRow) {
            //删除现有的记录

            masterDaoHelper.deleteTable("bs_local_prm", temp1);

        }
    }

    private void statementsSepData(DataRow inParam) {
        DataRow result = new DataRowImpl();
        // result is attached before it is filled, so the tables added below are visible through
        // inParam.
        inParam.setObject("result", result);
        DataTable result1 = new DataTable();
        DataTable result2 = new DataTable();
        DataTable result3 = new DataTable();
        result.setObject("result_1", result1);//加工中
        result.setObject("result_2", result2);//临停
        result.setObject("result_3", result3);//已完工
        result.setObject("result_4", new DataTable());//未生产
        if (inParam.existsAndNotEmpty("tb_result_db")) {
            DataTable tbResultDb = inParam.getObject("tb_result_db", DataTable.class);
            // result_4 is replaced only when the first row carries a mo_code. An empty list, or
            // one without mo_code, leaves the empty table in place.
            if (tbResultDb.isNotEmpty() && tbResultDb.get(0).existsAndNotEmpty("mo_code"))
                result.setObject("result_4", tbResultDb);//未生产的生产单
        }
        if (inParam.existsAndNotEmpty("tb_result")) {
            DataTable tbResutl = inParam.getObject("tb_result", DataTable.class);
            tbResutl.forEach(b -> {
                // Rows whose tf_m_stat is not 1, 2 or 3 are dropped from every bucket.
                if (b.getInt("tf_m_stat") == 1) {
                    result1.add(b);
                } else if (b.getInt("tf_m_stat") == 2) {
                    result2.add(b);
                } else if (b.getInt("tf_m_stat") == 3) {
                    result3.add(b);
                }
            });
        }

    }

    private void statementsQueryData(DataRow inParam) {
        DataRow mo = new DataRowImpl();
        mo.setObject("model_code", "bs_mo");
        mo.setObject("org_code", inParam.getObject("org_code"));
        mo.setObject("mo_code", inParam.getObject("mo_code"));
        mo.setLong("check_type", 1);//字段检查
        DataRow dataRow = checkHelper.checkData(mo);


        DataRow in = new DataRowImpl();
        // The report methods read these short keys as they stand. Only tb_result and tb_result_db
        // are copied back.
        in.setObject("forg", inParam.getObject("org_code"));
        in.setObject("fm", inParam.getObject("mo_code"));
        in.setObject("tfy", inParam.getObject("mtrl_tf_type"));
        in.setObject("tm", inParam.getObject("mo_code_t"));
        in.setObject("ms", inParam.getObject("tf_mo_stat"));

        if (inParam.existsAndNotEmpty("wp_code"))
            in.setObject("wp_code", inParam.getObject("wp_code"));
        if (inParam.existsAndNotEmpty("wu_code"))
            in.setObject("wu_code", inParam.getObject("wu_code"));

        if (inParam.exists("fns_mo_flg"))
            in.setObject("fns_mo_flg", inParam.getObject("fns_mo_flg"));

        if (dataRow.notExistsOrIsEmpty("mo_grp"))//不合并
            getTyNoMergeMoTfReport(in);
        else
            getTyMergeMoTfReport(in);

        // Keys are copied only when the report produced them, so caller values are not overwritten
        // with absent data.
        if (in.exists("tb_result"))
            inParam.addAll(in, new String[] { "tb_result" });
        if (in.exists("tb_result_db"))
            inParam.addAll(in, new String[] { "tb_result_db" });

    }

    private void checkCancelMotfsUpData(DataRow inParam) {
        //检查生产单状态符合
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", inParam.getString("org_code"));
        in.setString("mo_code", inParam.getString("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Arrays.asList(3, 4));
        in.setLong("check_type", 65L);

        checkHelper.checkData(in);
        // Clearing stops the order-level keys from leaking into the carry-over check that reuses
        // this row.
        in.clear();
        //检查结转单
        in.setString("model_code", "bs_mo_tf");
        in.setString("tf_code", inParam.getString("tf_code"));
        in.setLong("check_type", 0L);

        DataRow dataRow = checkHelper.checkData(in);
        // A missing carry-over gives the same message as a missing tf_code in
        // checkCancelMotfsUpParams.
        if (null == dataRow) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", inParam.getString("mo_code"));
            throw new BusinessException(errMsg);
        }

        // Carry-overs in status 2 cannot be cancelled. The message shows the status display name,
        // not the number.
        if (2 == dataRow.getInt("tf_stat")) {
            String msg = messageHelper.getAsFormat("mes.msg.0323", inParam.getString("mo_code"),
                    columnMapHelper.getColumnValueName("tf_stat", dataRow.getInt("tf_stat")));
            throw new BusinessException(msg);
        }

    }

    /**
     * 作废结转单传参检查<br>
     * 传入参数inJsonParam(A) tf_code<br>
     * 
     * @param inParam 入参
     */
    private void checkCancelMotfsUpParams(DataRow inParam) {
        checkHelper.checkParams(inParam, new String[] { "org_code", "mo_code" }, 3);
        if (inParam.notExistsOrIsEmpty("tf_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", inParam.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 查询生产单执行状态包括关联的设备<br>
     * 传入参数inJsonParam(A) org_code,mo_code,wu_code,wp_code......<br>
     * 传出参数outJsonParam(A) <br>
     */

    public void queryStatementEts(DataRow inParam) {
        checkHelper.checkDataRow(inParam, new String[] { "org_code", "mo_code", "wu_code", "wp_code", "mtrl_tf_type",
                "tf_mo_stat" }, 3);
        queryStatements(inParam);
        // queryEamDatas and queryPostLdDatas read inParam.result as a DataRow and add result_5 and
        // result_6. Something earlier must have set it.
        queryEamDatas(inParam);
        queryPostLdDatas(inParam);
    }

    private void queryPostLdDatas(DataRow inParam) {
        String sql = "select a.global_id,a.pstld_user,i.em_name as pstld_name,a.ps_code,b.ps_name,\n"
                + "a.gop_code,c.gop_name\n" + "from mes_mo_post_ld a\n"
                + "left join bs_emp i on i.org_code = a.org_code and i.em_code = a.pstld_user \n"
                + "left join bs_post b on b.org_code = a.org_code  and a.ps_code = b.ps_code \n"
                + "left join bs_gop c on c.org_code = a.org_code and a.gop_code = c.gop_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and \n "
                + " a.pstld_stat = 1 ";

        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        // wp_code and wu_code narrow the rows only when non-empty. An empty value returns every
        // active post for the order.
        if (inParam.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code=:wp_code ";
            temp.setObject("wp_code", inParam.getObject("wp_code"));
        }
        if (inParam.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        DataRow result = inParam.getObject("result", DataRow.class);
        result.setObject("result_6", dts);
    }

    private void queryEamDatas(DataRow inParam) {
        String sql = "select a.global_id,a.eam_code mtool_code,b.mtool_name  from mes_mo_eam a\n"
                + "left join bs_mtool b on a.org_code = b.org_code and a.eam_code = b.mtool_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_rel_mo ='y' ";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        // Same optional narrowing as for posts. Only equipment marked is_rel_mo 'y' is listed.
        if (inParam.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code=:wp_code ";
            temp.setObject("wp_code", inParam.getObject("wp_code"));
        }
        if (inParam.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        DataRow result = inParam.getObject("result", DataRow.class);
        result.setObject("result_5", dts);
    }

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 工序工厂数量回算<br>
     * 传入参数inJsonParam<br>
     * org_code、mo_code、wp_code、wu_code;<br>
     * 返回参数 outJsonParam(A)数据回算明细：<br>
     * row:[{"mo_hd":{},"ds_wp_wu_tqtys":{"p_qty":10,"t_qty":10,"scrap_qty":10,"this_tqty":10,"this_scrapqty":10},<br>
     * "ds_wp_wu_pqty":{"p_qty":10},"ds_wp_tqtys":{"cn":10},"ds_now_wp_qty":{"mo_tpwp_id":10,"wu_code":10,"wu_cn":20},<br>
     * "ds_pre_wp_qty":{"mo_tpwp_id":10,"wu_code":10,"wu_cn":20,"pre_tqty":20}}<br>
     * *************************************************************************<br>
     * mo_hd-生产单头<br>
     * ds_wp_wu_tqtys-工序对应工位所有结转单的生产量情况<br>
     * ---p_qty-生产单生产量、t_qty-已结转生产量、scrap_qty-已结转缺损量、this_tqty-本次结转生产量、this_scrapqty-本次缺损量<br>
     * ds_wp_wu_pqty-结转工位的生产量情况--<br>
     * ds_wp_tqtys<br>
     * ---cn-when tf_code='-' and wp_tqty>0 count.<br>
     * ds_now_wp_qty<br>
     * ---mo_tpwp_id-生产单序列任务主键、wu_code-现在结转的工位列表、wu_cn-工位数量<br>
     * ds_pre_wp_qty<br>
     * ---mo_tpwp_id-生产单序列任务主键、wu_code-现在结转的工位列表、wu_cn-工位数量、pre_tqty-前工序生产量<br>
     *
     * @param inParam 入参
     */

    public void cfWpQty(DataRow inParam) {
        //参数检查
        cfWpQtyParams(inParam);
        // Each step writes into inParam.row and the last two read row.mo_hd. So cfWpQtyParams must
        // run first, because it creates row and loads mo_hd.
        cfWpQtyDsWpWuTqtys(inParam);
        cfWpQtyDsWpWuPqty(inParam);
        cfWpQtyDsWpTqtys(inParam);
        cfWpQtyDsPreWpQty(inParam);
        cfWpQtyDsNowWpQty(inParam);
    }

    private void cfWpQtyDsNowWpQty(DataRow inParam) {
        // temp_wu counts the distinct live work units per task. With the left join, a task with no
        // progress rows yields wu_code null and wu_cn 0. selectOne keeps a single row even when
        // several work units match.
        String sql = "with temp_wu as ( \n"
                + " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n"
                + " from bs_mo_tpwp a \n"
                + " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + " group by a.mo_tpwp_id \n" + ")\n"
                + "select a.mo_tpwp_id,b.wu_code,c.wu_cn from bs_mo_tpwp a \n"
                + "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.wp_code=:wp_code and a.par_wp_grp_type=0 \n";


        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int mesp0129 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0129",
                true);
        // The work-unit breakdown is only filled when phase parameter mesp0129 is 2. For any other
        // value, ds_now_wp_qty is never set on row.
        if (2 == mesp0129) {
            DataRow t = new DataRowImpl();
            t.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
            DataRow dsNowWpQty = masterDaoHelper.selectOne(sql, t);
            inParam.getObject("row", DataRow.class).setObject("ds_now_wp_qty", dsNowWpQty);
        }
    }

    private void cfWpQtyDsPreWpQty(DataRow inParam) {
        // pre_tqty sums wp_tqty over every work unit of the same preceding task. For example, two
        // units with 30 and 20 give pre_tqty 50 on both rows. The exists clause keeps only
        // processes listed as pre_clct_wp_code for the requested wp_code.
        String sql = "with temp_wu as ( \n"
                + " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n"
                + " from bs_mo_tpwp a \n"
                + " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + " and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code and x.wp_code=:wp_code)\n"
                + " group by a.mo_tpwp_id \n" + ")\n"
                + "select a.mo_tpwp_id,b.wu_code,c.wu_cn,\n"
                + "sum(b.wp_tqty) over(partition by a.mo_tpwp_id ) pre_tqty\n"
                + "from bs_mo_tpwp a \n"
                + "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + "and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code  and x.wp_code=:wp_code)\n";


        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int mesp0129 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0129",
                true);
        if (2 == mesp0129) {
            DataRow temp1 = new DataRowImpl();
            temp1.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
            DataRow dsPreWpQty = masterDaoHelper.selectOne(sql, temp1);
            inParam.getObject("row", DataRow.class).setObject("ds_pre_wp_qty", dsPreWpQty);
        }
    }

    private void cfWpQtyDsWpTqtys(DataRow inParam) {
        // Counts progress rows that have quantity but are not yet tied to a carry-over. tf_code
        // '-' and null are treated alike here, as in the totals query.
        String sql = "select count(1) cn from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0 ";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_tqtys", dataRow);
    }

    private void cfWpQtyDsWpWuPqty(DataRow inParam) {
        String sql = "select a.p_qty from bs_mo_sched_wp a \n"
                + "inner join bs_mo_tpwp b on a.org_code =b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
        // Without wu_code, the first matching schedule row of the process is taken.
        if (inParam.existsAndNotEmpty("wu_code")) {
            temp.addAll(inParam, new String[] { "wu_code" });
            sql += "  and a.wu_code=:wu_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_wu_pqty", dataRow);
    }

    private void cfWpQtyDsWpWuTqtys(DataRow inParam) {
        // Progress rows with tf_code '-' or null belong to the current carry-over (this_tqty,
        // this_scrapqty). Every other row counts as already carried (t_qty, scrap_qty). Grouping
        // by p_qty gives one row per order, and no row when the process has no progress.
        String sql = "select a.p_qty,sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_tqty else 0 end) t_qty,\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_scqty else 0 end) scrap_qty,\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n"
                + "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        // The work-unit filter is spliced into the ON clause of the bs_mo_prog_wp join, so it must
        // be appended before the bs_mo_tpwp join text below. Moving it after the WHERE would break
        // the statement.
        if (inParam.existsAndNotEmpty("wu_code")) {
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        // The join to bs_mo_tpwp limits progress rows to the requested process.
        sql += " inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code  group by a.p_qty ";
        temp.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_wu_tqtys", dataRow);
    }

    /**
     * 参数检查并准备参数<br>
     * 传入参数inJsonParam:org_code、mo_code、wp_code、[is_wu]、[wu_code]<br>
     * 传出参数 outJsonParam:row:
     *
     * @param inParam 入参
     */
    private void cfWpQtyParams(DataRow inParam) {
        checkHelper.checkParams(inParam, new String[] { "org_code", "mo_code", "wp_code" }, 3);
        // wu_code is mandatory unless is_wu is present and not "n". For example, is_wu "y" lets
        // the query run across all work units.
        if (inParam.notExistsOrIsEmpty("is_wu") || "n".equals(inParam.getString("is_wu"))) {
            checkHelper.checkParams(inParam, new String[] { "wu_code" }, 3);
        }
        if (inParam.notExistsOrIsEmpty("row")) {
            inParam.setObject("row", new DataRowImpl());
        }
        DataRow row = inParam.getObject("row", DataRow.class);
        // A mo_hd already supplied by the caller is reused; the order header is only loaded when
        // it is missing.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", inParam.getObject("org_code"));
            in.setObject("mo_code", inParam.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }
    }
}
