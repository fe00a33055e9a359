package com.renvevex.ims.common.service.mas.prodmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPreTranService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 检查上移流转信息是否为空
     */
    private void checkUpMoTfsTfIsEmpty(DataRow params){
        // row must already exist (see checkUpMoTfsParams), otherwise the flag set below has
        // nowhere to go.
        DataRow row=params.getObject("row", DataRow.class);
        DataRow tf=params.getObject("tf",DataRow.class);
        // A tf that already carries a tf_code skips the check; only a new transfer is tested
        // against active ones.
        if(tf.existsAndNotEmpty("tf_code")){
            return;
        }
        DataRow in=new DataRowImpl();
        in.setObject("org_code",tf.getObject("org_code"));
        in.setObject("mo_code",tf.getObject("mo_code"));
        //判断流转信息是否存在
        String sql="select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        // Any transfer with tf_stat 1 for the same org and order blocks a new one. Only when none
        // exists is the row flagged as empty.
        if(masterDaoHelper.hasData(sql,in)){
            String msg=messageHelper.getAsFormat("mes.msg.0960",in.getObject("mo_code"));
            throw new BusinessException(msg);
        }else {
            row.setObject("bs_mo_tf_is_empty","bs_mo_tf_is_empty");
        }
    }

    //校验上移流转信息参数是否正确 1.流转状态 2.物料上移类型 3.工具上移类型 4.岗位上移类型
    private void checkUpMoTfsParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type","tf"},3L);
        // Guarantees a row exists so that later steps can write into it.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row=new DataRowImpl();
            params.setObject("row",row);
        }
    }

    //查询本地参数
    private void queryLocalPrmData(DataRow params){
        String sql="select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code and is_valid = 'y' ";
        DataRow in=new DataRowImpl();
        in.setObject("user_code",requestHelper.getUser().getUserCode());
        // The parameter key is the menu code with key_ex appended, e.g. menu "M01" and key_ex "_A"
        // give "M01_A". Both upLocalPrmAdd and upLocalPrmDel build the same key and must stay in
        // step with this one.
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("local_prm_code",requestHelper.getMenuCode());
        }
        // selectOne may yield null when no valid row matches, and that null is stored as the
        // result.
        DataRow dataRow= masterDaoHelper.selectOne(sql,in);
        params.setObject("result",dataRow);

    }

    //更新本地参数 插入
    private void upLocalPrmAdd(DataRow params){
        DataRow in=new DataRowImpl();
        in.setObject("user_code",requestHelper.getUser().getUserCode());
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("local_prm_code",requestHelper.getMenuCode());
        }
        if(params.existsAndNotEmpty("ims_menu_msg")){
            in.setObject("local_prm_name",params.getObject("ims_menu_msg"));
        }else {
            in.setObject("local_prm_name",messageHelper.getAsFormat("mes.msg.0229",messageHelper.get("menu_name_key."+requestHelper.getMenuCode())));
        }
        in.setObject("local_prm_value",params.getObject("local_prm_value"));
        in.setObject("is_valid","y");
        masterDaoHelper.insertTable("bs_local_prm",in);
    }

    //删除本地参数
    private void upLocalPrmDel(DataRow params){
        String sql="select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and local_prm_code =:old_local_prm_code and is_valid = 'y' ";
        DataRow in=new DataRowImpl();
        in.setObject("old_user_code",requestHelper.getUser().getUserCode());
        if(params.existsAndNotEmpty("key_ex")){
            in.setObject("old_local_prm_code",requestHelper.getMenuCode()+params.getString("key_ex"));
        }else {
            in.setObject("old_local_prm_code",requestHelper.getMenuCode());
        }
        // The delete uses the same in row as the lookup and only runs when a valid row was found.
        DataRow dataRow= masterDaoHelper.selectOne(sql,in);
        if(null!=dataRow){
            masterDaoHelper.deleteTable("bs_local_prm",in);
        }
    }

    /*
     * 预处理 分将查询的数据放置在不同的分区
     */
    private void statementsSepData(DataRow params){
        // All four result tables are created empty first, so readers always find result_1 to
        // result_4 even with no data.
        DataRow result=new DataRowImpl();
        params.setObject("result",result);
        DataTable result1=new DataTable();
        DataTable result2=new DataTable();
        DataTable result3=new DataTable();
        result.setObject("result_1",result1);
        result.setObject("result_2",result2);
        result.setObject("result_3",result3);
        result.setObject("result_4",new DataTable());
        if(params.existsAndNotEmpty("tb_result_db")){
            DataTable tbResultDb=params.getObject("tb_result_db",DataTable.class);
            if(tbResultDb.isNotEmpty()){
                // tb_result_db replaces result_4 only when its first row carries a mo_code.
                if(tbResultDb.get(0).existsAndNotEmpty("mo_code")) {
                    result.setObject("result_4",tbResultDb);
                }
            }
        }
        if(params.existsAndNotEmpty("tb_result")){
            DataTable tbResutl=params.getObject("tb_result",DataTable.class);
            // Rows whose tf_m_stat is not 1, 2 or 3 are dropped.
            tbResutl.forEach(b->{
                if(b.getInt("tf_m_stat")==1){
                    result1.add(b);
                }else if(b.getInt("tf_m_stat")==2){
                    result2.add(b);
                }else if(b.getInt("tf_m_stat")==3){
                    result3.add(b);
                }
            });
        }
    }

    /*
     * 查询单据报表数据
     */
    private void statementsQueryData(DataRow params){
        DataRow mo=new DataRowImpl();
        mo.setObject("model_code","bs_mo");
        mo.setObject("org_code",params.getObject("org_code"));
        mo.setObject("mo_code",params.getObject("mo_code"));
        mo.setLong("check_type",1);
        DataRow dataRow=checkHelper.checkData(mo);
        DataRow in=new DataRowImpl();
        in.setObject("forg",params.getObject("org_code"));
        in.setObject("fm",params.getObject("mo_code"));
        in.setObject("tfy",params.getObject("mtrl_tf_type"));
        in.setObject("tm",params.getObject("mo_code_t"));
        in.setObject("ms",params.getObject("tf_mo_stat"));
        if(params.existsAndNotEmpty("wp_code")){
            in.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            in.setObject("wu_code",params.getObject("wu_code"));
        }
        // fns_mo_flg is passed on whenever the key exists, even if empty, unlike wp_code and
        // wu_code.
        if(params.exists("fns_mo_flg")){
            in.setObject("fns_mo_flg",params.getObject("fns_mo_flg"));
        }
        // Orders without mo_grp use the non-merged report; grouped orders use the merged one.
        if(dataRow.notExistsOrIsEmpty("mo_grp")){
            getTyNoMergeMoTfReport(in);
        }else {
            getTyMergeMoTfReport(in);
        }
        // Only tables the report actually produced are copied back, so absent ones leave params
        // untouched.
        if(in.exists("tb_result")){
            params.addAll(in,new String[]{"tb_result"});
        }
        if(in.exists("tb_result_db")){
            params.addAll(in,new String[]{"tb_result_db"});
        }



    }

    /*
     * 检查取消上移单准备
     */
    private void checkCancelMotfsUpData(DataRow params){
        DataRow in=new DataRowImpl();
        in.setString("model_code","bs_mo");
        in.setString("org_code",params.getString("org_code"));
        in.setString("mo_code",params.getString("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Arrays.asList(new Integer[]{3,4}));
        in.setLong("check_type",65L);
        checkHelper.checkData(in);
        // Cleared so the bs_mo keys do not leak into the bs_mo_tf check.
        in.clear();
        in.setString("model_code","bs_mo_tf");
        in.setString("tf_code",params.getString("tf_code"));
        in.setLong("check_type",0);
        DataRow dataRow=checkHelper.checkData(in);
        // A missing transfer record reports the same message as a missing tf_code.
        if(null==dataRow){
            String errMsg=messageHelper.getAsFormat("mes.msg.0318",params.getString("mo_code"));
            throw new BusinessException(errMsg);
        }else {
            // A transfer in tf_stat 2 cannot be cancelled; the message shows the display name of
            // that status.
            if(2==dataRow.getInt("tf_stat")){
                String msg=messageHelper.getAsFormat("mes.msg.0323",params.getString("mo_code"), columnMapHelper.getColumnValueName("tf_stat", dataRow.getInt("tf_stat")));
                throw new BusinessException(msg);
            }
        }

    }

    /*
     * 取消上移单检查请求参数
     */
    private void checkCancelMotfsUpParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"},3L);
        // tf_code is checked on its own so that its absence raises mes.msg.0318 with the order
        // code.
        if(params.notExistsOrIsEmpty("tf_code")){
            String msg=messageHelper.getAsFormat("mes.msg.0318",params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /*
     * 统计联查
     */
    public void queryStatementEts(DataRow params){
        // The base query has to leave a DataRow under "result", because the two following queries
        // write result_5 and result_6 into it and would fail without it.
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","wu_code","wp_code","mtrl_tf_type","tf_mo_stat"},3L);
        queryStatements(params);//基础查询
        queryEamDatas(params);//查询生产设备
        queryPostLdDatas(params);//查询岗位信息
    }

    //查询岗位信息
    private void queryPostLdDatas(DataRow params){
        String sql="select a.global_id,a.pstld_user,i.em_name as pstld_name,a.ps_code,b.ps_name,\n" +
                "a.gop_code,c.gop_name\n" +
                "from mes_mo_post_ld a\n" +
                "left join bs_emp i on i.org_code = a.org_code and i.em_code = a.pstld_user \n" +
                "left join bs_post b on b.org_code = a.org_code  and a.ps_code = b.ps_code \n" +
                "left join bs_gop c on c.org_code = a.org_code and a.gop_code = c.gop_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and \n" +
                "  a.pstld_stat = 1 ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        // Optional filters are added only when given; without them every active post record of the
        // order is returned.
        if(params.existsAndNotEmpty("wp_code")){
            sql=sql+" and a.wp_code=:wp_code ";
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and a.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        DataTable dts=masterDaoHelper.select(sql,temp);
        params.getObject("result",DataRow.class).setObject("result_6",dts);
    }
    //查询生产设备
    private void queryEamDatas(DataRow params){
        String sql="select a.global_id,a.eam_code mtool_code,b.mtool_name  from mes_mo_eam a\n" +
                "left join bs_mtool b on a.org_code = b.org_code and a.eam_code = b.mtool_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_rel_mo ='y' ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        if(params.existsAndNotEmpty("wp_code")){
            sql=sql+" and a.wp_code=:wp_code ";
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and a.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        DataTable dts=masterDaoHelper.select(sql,temp);
        params.getObject("result",DataRow.class).setObject("result_5",dts);
    }
    //查询工序数量相关数据,结果放入 row
    public void cfWpQty(DataRow params){
        // cfWpQtyParams must run first, because it creates the row and loads mo_hd, and the later
        // steps read both of them.
        cfWpQtyParams(params);
        cfWpQtyDsWpWuTqtys(params);
        cfWpQtyDsWpWuPqty(params);
        cfWpQtyDsWpTqtys(params);
        cfWpQtyDsPreWpQty(params);
        cfWpQtyDsNowWpQty(params);
    }

    //参数mesp0129为2时生成
    private void cfWpQtyDsNowWpQty(DataRow params){
        String sql="with temp_wu as ( \n" +
                " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n" +
                " from bs_mo_tpwp a \n" +
                " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                " group by a.mo_tpwp_id \n" +
                ")\n"+
                "select a.mo_tpwp_id,b.wu_code,c.wu_cn from bs_mo_tpwp a \n" +
                "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.wp_code=:wp_code and a.par_wp_grp_type=0 \n";
        DataRow row=(DataRow)params.getObject("row",DataRow.class);
        DataRow moHd=row.getObject("mo_hd",DataRow.class);
        // mesp0129 is read for the order's org and phase. Only the value 2 runs the query;
        // otherwise ds_now_wp_qty is never set on the row.
        int mesp0129=bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"),"mesp0129",true);
        if(2==mesp0129){
            DataRow t=new DataRowImpl();
            t.addAll(params,new String[]{"org_code","mo_code","wp_code"});
            DataRow dsNowWpQty=masterDaoHelper.selectOne(sql,t);
            params.getObject("row",DataRow.class).setObject("ds_now_wp_qty",dsNowWpQty);
        }
    }

    //参数mesp0129不为2时不用生成
    private void cfWpQtyDsPreWpQty(DataRow params){
        // Selects the collection processes that bs_mo_tpstru names as pre_clct_wp_code for the
        // given wp_code. pre_tqty is the total over all work units of one mo_tpwp_id and is
        // repeated on each of its rows.
        String sql="with temp_wu as ( \n" +
                " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n" +
                " from bs_mo_tpwp a \n" +
                " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                " and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code and x.wp_code=:wp_code)\n" +
                " group by a.mo_tpwp_id \n" +
                ")\n"+
                "select a.mo_tpwp_id,b.wu_code,c.wu_cn,\n" +
                "sum(b.wp_tqty) over(partition by a.mo_tpwp_id ) pre_tqty\n" +
                "from bs_mo_tpwp a \n" +
                "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n" +
                "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n" +
                "and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code  and x.wp_code=:wp_code)\n";
        DataRow row=(DataRow)params.getObject("row",DataRow.class);
        
        DataRow moHd=row.getObject("mo_hd",DataRow.class);
        // As in cfWpQtyDsNowWpQty, ds_pre_wp_qty is only set when mesp0129 is 2.
        int mesp0129=bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"),"mesp0129",true);
        if(2==mesp0129){
            DataRow t=new DataRowImpl();
            t.addAll(params,new String[]{"org_code","mo_code","wp_code"});
            DataRow dsPreWpQty=masterDaoHelper.selectOne(sql,t);
            params.getObject("row",DataRow.class).setObject("ds_pre_wp_qty",dsPreWpQty);
        }

    }

    private void cfWpQtyDsWpTqtys(DataRow params){
        // Counts progress rows that have a positive quantity but no transfer yet, meaning tf_code
        // is '-' or null.
        String sql="select count(1) cn from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0 ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_tqtys",dataRow);
    }

    private void cfWpQtyDsWpWuPqty(DataRow params){
        String sql="select a.p_qty from bs_mo_sched_wp a \n" +
                "inner join bs_mo_tpwp b on a.org_code =b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        if(params.existsAndNotEmpty("wu_code")){
            temp.addAll(params,new String[]{"wu_code"});
            sql=sql+"  and a.wu_code=:wu_code ";
        }
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_wu_pqty",dataRow);
    }

    private void cfWpQtyDsWpWuTqtys(DataRow params){
        // Progress rows with a real tf_code go to t_qty and scrap_qty, while rows whose tf_code is
        // '-' or null go to this_tqty and this_scrapqty. For example, rows ('T1', 5) and ('-', 3)
        // give t_qty 5 and this_tqty 3.
        String sql="select a.p_qty,sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_tqty else 0 end) t_qty,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_scqty else 0 end) scrap_qty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp=new DataRowImpl();
        // The work-unit filter is spliced into the ON clause of the bs_mo_prog_wp join, so it has
        // to be appended before the bs_mo_tpwp join text below; added later it would land after
        // GROUP BY.
        if(params.existsAndNotEmpty("wu_code")){
            sql=sql+" and b.wu_code=:wu_code ";
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        sql=sql+" inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code  group by a.p_qty ";
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        params.getObject("row",DataRow.class).setObject("ds_wp_wu_tqtys",dataRow);
    }

    private void cfWpQtyParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code","wp_code"},3L);
        // wu_code is required when is_wu is missing, empty or "n"; any other is_wu value makes it
        // optional.
        if (params.notExistsOrIsEmpty("is_wu") ||"n".equals(params.getString("is_wu"))) {
            checkHelper.checkParams(params, new String[]{"wu_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        DataRow row = params.getObject("row", DataRow.class);
        // mo_hd is loaded only when the caller has not supplied it, so a caller-provided header is
        // reused as is.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow mo=checkHelper.checkData(in);
            row.setObject("mo_hd",mo);
        }
    }



}
