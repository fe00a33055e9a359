/*
 * Runs the transfer (调转) of a production order and its materials. The order header in bs_mo is
 * first locked by setting is_tf_lock and tf_lock_date and writing a doc log entry. Check entry
 * points reject an order locked less than 180 seconds ago by server time, and run custom interface
 * checks. upMoMtrlTran saves the transfer in a fixed order: it inserts a bs_mo_tf record under a
 * generated tf_code, gets the result tables from MasPreTranService, and stamps that tf_code on the
 * load, station and exception records. It then inserts bs_mo_tf_mtrl rows and hands the tool, post
 * and smart-factory steps to MasSmartTranService. All steps share state through a nested DataRow
 * stored under params "row", which holds mo_hd, mo_sched_hd, tf_code and the result tables. Any
 * step that reads a value from that row has to run after the step that writes it.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 智能工厂订单调转，调转领料。
 */
public class MasMoMtrlTranService extends BaseService{

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    /**
     * Supplies the transfer result tables (tb_result, tb_result_db) through queryCommStatements.
     */
    @Autowired
    private MasPreTranService mesPreTranService;
    /**
     * Receives the material check, tool take-down, post take-down and smart-factory transfer steps
     * of a save.
     */
    @Autowired
    private MasSmartTranService mesSmartTranService;
    /**
     * Custom hooks, called before the check, during the check and after the save.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;
    @Autowired
    private MasPreTranCommonService masPreTranCommonService;
    @Autowired
    private SmtIntelligenceTranService smtIntelligenceTranService;

    /**
     * 目的：锁定订单调转状态，并记录操作日志。
     */
    @MasterTransactional
    public void upMoTfBsMo(DataRow params){
        // Validates only org_code and mo_code, yet upMoTfMo also reads tf_mo_stat, mtrl_tf_type,
        // mtool_tf_type and post_tf_type from params for its log message. The lookup has to come
        // before the lock because upMoTfMo reads row.mo_hd.
        upMoTfBsMoParams(params);
        //缓存一些临时参数，
        upMoTfBsMoCache(params);
        //校验订单，获取订单
        upMoTfBsMoGetBsMo(params);
        //锁定订单。
        upMoTfMo(params);
    }

    /**
     * 目的：订单调转保存。
     * 参数：org_code,mo_code,tf_mo_stat,mtrl_tf_type,mtool_tf_type,post_tf_type 必填；
     * 可选：mo_code_t,wp_code,wp_array,wu_code,wu_array,s_time。
     * @see MasPreTranService#queryCommStatements(DataRow)  计算调转结果（tb_result、tb_result_db）。
     * @see MasServiceIntercept#masFnsMoMtrlTranSaveForApi(DataRow)     保存完毕后的自定义接口调用。
     */
    @MasterTransactional
    public void upMoMtrlTran(DataRow params){

        // Checks all six required keys through checkHelper.checkParams before any lookup or write.
        // The steps below depend on their order: moMtMo fills mo_hd, moMtAddBsMoTf puts tf_code
        // into row, and moMtMoTbResult fills tb_result and tb_result_db. Each later step reads
        // these values from row.
        moMtParams(params);
        //缓存一些临时参数
        upMoTfBsMoCache(params);
        //校验订单，获取订单和预排信息
        moMtMo(params);
        //生成订单调转,生成调转编号[BS_TF_CODE]。 保存【订单调转】,需要新增
        moMtAddBsMoTf(params);
        //计算调转结果
        moMtMoTbResult(params);
        //检查物料是否能提交
        checkMaterial(params);
        //更新上料记录的调转编号
        moMtMoUpMaterial(params);
        //更新站位并写入调转物料记录
        moMtMoUpTbResult(params);
        //写入需要新增的调转物料记录
        moMtMoUpTbResultDb(params);
        //将未调转的站位记录标记调转编号
        moMtMoUpBsMnLpn(params);
        //更新订单调转
        moMtMoTf(params);
        //清洗单下机
        moMtMoPost(params);
        //如果原生产单存在异常单，需要将异常处理状态修改为已处理。
        moMtMoExceHandle(params);
        //更新上机单
        moMtMoMtool(params);
        //智能工厂订单调转
        moMtMoSmartTranTf(params);


        //生产单调转(底层自定义自定义接口调用)
        checkHelper.checkCustomInterfaceCall(()->{
            // Called last, after every insert and update above, so the hook sees the new tf_code
            // and result tables inside params.row.
            masServiceIntercept.masFnsMoMtrlTranSaveForApi(params);
        });


    }

    /**
     *  目的：校验能否进行订单调转
     */
    public void checkBreMo(DataRow params) {

        // Requires org_code and mo_code only. Unlike checkMoTfStat, it does not need the four
        // transfer type codes.
        checkBreMoParams(params);

        // Rejects the order while its transfer lock is younger than 180 seconds.
        checkBreMoData(params);

    }

    /**
     * 目的：前端进入订单调转时，初始化订单时调用。
     */
    public void checkBreforeTf(DataRow params){
        //调转前自定义接口检查
        checkHelper.checkCustomInterfaceCall(()->{
            // The pre-check hook runs before any lookup done by this class.
            masServiceIntercept.masFnsMoMtrlTranBeforeCheckForApi(params);
        });
        //判断智能工厂订单是否被锁定。
        smtIntelligenceTranService.checkBeforeSave(params);

        // Throws if the order is still within the 180-second lock window. It also fills
        // params.row.mo_hd for the calls that follow.
        checkMoTfStat(params);
        //校验订单被处理状态。
        params.setString("is_skip","y");
        // The is_skip flag is written into params itself, so it remains set for checkUpMoTfEx and
        // for the custom check called after it.
        masPreTranCommonService.checkUpMoTfEx(params);
        //生产单调转检查((底层自定义自定义接口调用)
        checkHelper.checkCustomInterfaceCall(()->{
            masServiceIntercept.masFnsMoMtrlTranCheckForApi(params);
        });

    }


    /**
     * 目的：判断订单是否继续接下去。
     */
    public void checkMoTfStat(DataRow params){

        // Needs all six transfer keys, the same set upMoMtrlTran requires.
        ckMoTfStatParams(params);

        // Ensures params.row exists before ckMoTfStatMo writes mo_hd into it.
        ckMoTfStatCache(params);

        // Has to run before ckMoTfStatLock, which reads the mo_hd stored here.
        ckMoTfStatMo(params);

        ckMoTfStatLock(params);

    }

    /**
     * Locks the order by writing the bs_mo update row. That row pairs old_ keys, taken from the
     * loaded mo_hd, with the new is_tf_lock value "y" and tf_lock_date.
     */
    private void upMoTfMo(DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",moHd.getObject("org_code"));
        up.setObject("old_mo_code",moHd.getObject("mo_code"));
        up.setObject("old_is_tf_lock",moHd.getObject("is_tf_lock"));
        up.setObject("is_tf_lock","y");
        // The lock time comes from the server clock. The 180-second checks also compare against
        // the server clock, so the client clock plays no part.
        up.setObject("tf_lock_date",masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("bs_mo",up);
        //插入操作日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",moHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code","EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code",moHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type",3);
        // The remark holds the display names of the four type codes, looked up through
        // columnMapHelper from the int values in params.
        String msg = messageHelper.getAsFormat("mes.msg.0288",columnMapHelper.getColumnValueName("tf_mo_stat",params.getInt("tf_mo_stat")),
                columnMapHelper.getColumnValueName("mtrl_tf_type",params.getInt("mtrl_tf_type")),
                columnMapHelper.getColumnValueName("mtool_tf_type",params.getInt("mtool_tf_type")),
                columnMapHelper.getColumnValueName("post_tf_type",params.getInt("post_tf_type")));
        bsLogDto.getBody().setObject("remark",msg);
        // Gives the log a bs_mo detail row, which the next line fills with the same old and new
        // values sent to the update.
        DataRow otherBsLogRow = bsLogDto.add("bs_mo");

        otherBsLogRow.addAll(up);
        bsService.insertBsDocLog(bsLogDto);

    }

    /**
     * Loads the order header with check_type 1 and caches it as row.mo_hd for upMoTfMo.
     */
    private void upMoTfBsMoGetBsMo(DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mo");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd",dataRow);
    }

    /**
     * Creates params.row when it is missing, and sets s_time only once. A caller's s_time is
     * copied; otherwise the local JVM time is used, not server time. An s_time already in row is
     * kept, so running this again on the same params does not reset it.
     */
    private void upMoTfBsMoCache(DataRow params) {

        if(params.notExists("row")){
            DataRow row = new DataRowImpl();
            params.setObject("row",row);
        }
        DataRow row = params.getObject("row",DataRow.class);
        if(row.notExists("s_time")){
            if(params.existsAndNotEmpty("s_time")){
                row.setDate("s_time",params.getDate("s_time"));
            }else{
                row.setDate("s_time",new Date());
            }
        }

    }

    /**
     * Requires only the order key pair.
     */
    private void upMoTfBsMoParams(DataRow params) {

        checkHelper.checkParams(params,new String[]{"org_code","mo_code"},3);
    }

    /**
     * Finishes the bs_mo_tf record created earlier in this save. It reloads the record by
     * row.tf_code and moves tf_stat from 1 (set at insert) to 2. It also records the current user,
     * the server time, and the tool and post type codes from params, keeping the previous values
     * in the old_ keys.
     */
    private void moMtMoTf(DataRow params){

        DataRow row = params.getObject("row",DataRow.class);
        // Uses server time, like the other timestamps in the save.
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mo_tf");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setObject("tf_code",row.getObject("tf_code"));
        in.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(in);

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",dataRow.getObject("org_code"));
        up.setObject("old_mo_code",dataRow.getObject("mo_code"));
        up.setObject("old_tf_code",dataRow.getObject("tf_code"));
        up.setObject("old_tf_stat",dataRow.getObject("tf_stat"));
        up.setObject("tf_stat",2);
        up.setObject("old_tf_user",dataRow.getObject("tf_user"));
        up.setObject("tf_user",requestHelper.getUser().getUserCode());
        up.setObject("tf_date",startTime);

        up.setObject("old_mtool_tf_type",dataRow.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type",params.getObject("mtool_tf_type"));

        up.setObject("old_post_tf_type",dataRow.getObject("post_tf_type"));
        up.setObject("post_tf_type",params.getObject("post_tf_type"));

        masterDaoHelper.updateTable("bs_mo_tf",up);

    }

    /**
     * Passes the order key, tf_mo_stat and the whole shared row to upStTranTfMo, so that step can
     * read tf_code, mo_hd and the result tables.
     */
    private void moMtMoSmartTranTf(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("tf_mo_stat",params.getObject("tf_mo_stat"));
        temp.setObject("row",row);
        mesSmartTranService.upStTranTfMo(temp);
    }

    private void moMtMoMtool(DataRow params){

        //上机单:原订单的上机道具下机
        moMtMoMtoolDownTf(params);

    }

    /**
     * Builds the request for checkMtoolDownTf. The target keys mo_code_t, wp_code and wu_code are
     * copied only when they are non-empty, so an empty value in params never reaches the called
     * method.
     */
    private void moMtMoMtoolDownTf(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("mtool_tf_type",params.getObject("mtool_tf_type"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("row",row);

        //往其他地方调转的参数
        if(params.existsAndNotEmpty("mo_code_t")){
            temp.setObject("mo_code_t",params.getObject("mo_code_t"));
        }
        if(params.existsAndNotEmpty("wp_code")){
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        mesSmartTranService.checkMtoolDownTf(temp);
    }

    /**
     * Closes this order's open exception records. Rows with exce_hand_stat 0 go to 1, with the
     * completion time, the user and the new tf_code written into exce_hand_method. Rows already at
     * another status are left unchanged.
     */
    private void moMtMoExceHandle(DataRow params){

        DataRow row = params.getObject("row",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("updated_date", masterDaoHelper.getServerDateTime());
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());

        String sqlUp = "update bs_exce_handle set exce_hand_stat =1,exce_hand_cmp_date=:updated_date,\n" +
                "exce_hand_user=:updated_by,exce_hand_method=:tf_code \n" +
                "where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0";
        // No existence check is needed: if there are no open rows, the update matches nothing.
        masterDaoHelper.update(sqlUp,temp);

    }


    private void moMtMoPost(DataRow params){
        //清洗单下机（清洗单子，下机单子）
        moMtMoPostDownTf(params);

    }

    /**
     * Same request as the tool take-down, but it carries post_tf_type instead of mtool_tf_type and
     * goes to checkPostDownTf.
     */
    private void moMtMoPostDownTf(DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("post_tf_type",params.getObject("post_tf_type"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("row",row);
        //往其他地方调转的参数
        if(params.existsAndNotEmpty("mo_code_t")){
            temp.setObject("mo_code_t",params.getObject("mo_code_t"));
        }
        if(params.existsAndNotEmpty("wp_code")){
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        mesSmartTranService.checkPostDownTf(temp);

    }

    /**
     * 调转电子站位。给未调转的站位记录写入调转编号
     */
    private void moMtMoUpBsMnLpn(DataRow params){
        // Runs after moMtMoUpTbResult has already given the tb_result station rows the new
        // tf_code. Only bs_mn_lpn rows of this order that still have no tf_code are stamped here.
        // In bs_mn_lpn the order code is held in mn_code.
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",moHd.getObject("org_code"));
        temp.setObject("mn_code",moHd.getObject("mo_code"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("updated_by",requestHelper.getUser().getUserCode());
        temp.setObject("updated_date",masterDaoHelper.getServerDateTime());
        String s = "select 1 from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        // If no untouched rows remain, the method returns without running the update.
        if(!masterDaoHelper.hasData(s,temp)){
            return;
        }
        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
                "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        masterDaoHelper.update(sql,temp);

    }

    /**
     * 目的，对需要添加到数据库中的结果。处理insert bs_mo_tf_mtrl
     */

    private void moMtMoUpTbResultDb(DataRow params){

        // Inserts one bs_mo_tf_mtrl row for each tb_result_db entry. It returns early when the
        // table is absent, empty, or its first row has mo_code present but empty.
        DataRow row = params.getObject("row",DataRow.class);

        if(row.notExists("tb_result_db")){
            return;
        }
        DataTable tbResultDb = row.getObject("tb_result_db",DataTable.class);
        // Only the first row is checked for an empty mo_code; later rows are not tested.
        if(tbResultDb.isEmpty() || tbResultDb.get(0).existsAndIsEmpty("mo_code")){
            return;
        }
        // prod_code is taken from mo_hd_new, which moMtMo sets only when params has a non-empty
        // mo_code_t.
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new",DataRow.class);
        DataTable adds = new DataTable();
        tbResultDb.forEach(b->{
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            // Each row gets a new id from uuidHelper. org_code comes from the source order header,
            // while mo_code comes from the result row.
            add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
            add.setObject("org_code",moHd.getObject("org_code"));
            add.setObject("mo_code",b.getObject("mo_code"));

            // Fixed values separate these rows from those built in moMtMoUpTbResultBmtm: mn_inc 0,
            // lpn_mp_stat 0, tf_m_stat 4 and lpn_id "-".
            add.setObject("mn_inc",0);
            add.setObject("prod_code",moHdNew.getObject("prod_code"));
            add.setObject("wp_code",b.getObject("wp_code"));
            add.setObject("wu_code",b.getObject("wu_code"));
            add.setObject("pl_code",b.getObject("pl_code"));
            add.setObject("dev_code",b.getObject("dev_code"));
            add.setObject("sub_code",b.getObject("sub_code"));
            add.setObject("pos_code",b.getObject("pos_code"));
            add.setObject("pos_type",b.getObject("pos_type"));

            add.setObject("lpn_mp_stat",0);
            add.setObject("mtrl_code",b.getObject("mtrl_code"));
            add.setObject("is_main",b.getObject("is_main"));
            add.setObject("main_code",b.getObject("main_code"));
            add.setObject("tf_code",row.getObject("tf_code"));

            add.setObject("tf_m_stat",4);
            add.setObject("lpn_id","-");
            //是否自动绑定
            add.setObject("is_auto_bind","n");
            //是否抄写用料量
            add.setObject("is_check_qty","n");
        });
        // All rows are inserted in one batch after the loop. Rows are added to the list before
        // they are filled, which is fine because the list holds references to them.
        masterDaoHelper.insertTable("bs_mo_tf_mtrl",adds.getRows());

    }

    /**
     * For each tb_result row, updates the matching bs_mn_lpn records and then inserts a
     * bs_mo_tf_mtrl row. An empty table is a no-op.
     */
    private void moMtMoUpTbResult(DataRow params){

        DataRow row = params.getObject("row",DataRow.class);
        DataTable tbResutl = row.getObject("tb_result",DataTable.class);
        if(tbResutl.isEmpty()){
            return;
        }

        tbResutl.forEach(b->{

                    //更新站位
            moMtMoUpTrBsMnLpn(params, b);
            //写入调转物料记录
            moMtMoUpTbResultBmtm(params, b);
        });

    }

    /**
     * 写入调转物料记录，按tf_m_stat设置lpn_mp_stat。
     */
    private void moMtMoUpTbResultBmtm(DataRow params,DataRowImpl b){

        // Builds one bs_mo_tf_mtrl row from a tb_result row b. org_code, mo_code and prod_code
        // come from params and mo_hd; the other columns come from b.
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        //添加调转物料记录
        DataRow add = new DataRowImpl();
        add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
        add.setObject("org_code",params.getObject("org_code"));
        add.setObject("mo_code",params.getObject("mo_code"));
        add.setObject("prod_code",moHd.getObject("prod_code"));
        add.setObject("is_auto_bind","n");

        //按调转状态设置站位状态
        if(1==b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",4);
        }else if(2==b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",1);
        }else if(3==b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",6);
        }
        // org_code, mo_code and prod_code are not in this list, so b cannot replace the values set
        // above.
        String [] filed = {
                "mn_inc",
                "wp_code",
                "wu_code",
                "pl_code",
                "dev_code",
                "sub_code",
                "pos_code",
                "pos_type",
                "check_cause",
                "is_check_qty",

                "mp_stat_t",
                "pos_code_t",
                "sub_code_t",
                "mo_code_t",
                "dev_code_t",
                "pl_code_t",
                "wu_code_t",
                "wp_code_t",
                "remain_qty",
                "loss_qty",
                "used_qty",
                "tf_m_stat",
                "tf_code",
                "lpn_id",
                "lpn",
                "mtrl_code",
                "is_main",
                "main_code",
        };
        // tf_code from b is copied here first and may be overwritten just below.
        BsUtils.copyNotBlankValue(b,add,filed);
        //优先使用本次调转编号
        if(row.existsAndNotEmpty("tf_code")){
            add.setString("tf_code",row.getString("tf_code"));
        }

        masterDaoHelper.insertTable("bs_mo_tf_mtrl",add);

    }
    /**
     * Loads the bs_mn_lpn records of this order that have the same mn_inc as the result row b, and
     * writes one update per record. The new tf_code and the b values for the target and check
     * columns are set beside old_ copies of the current values.
     */
    private void moMtMoUpTrBsMnLpn(DataRow params,DataRow b){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        // cal_res_type from the order header decides below whether wu_code is also moved.
        int calResType = moHd.getInt("cal_res_type");//是否计算预留
        String sql = "select mn_inc, org_code, mn_code, mn_src_type, mn_out_by,\n" +
                "mn_out_date, lpn_id, lpn, out_store_code, out_storeloc_code,\n" +
                "mtrl_code, main_code, is_main, mtrl_spcl, lotno, sku_code,\n" +
                "is_cmp_sku, lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv,\n" +
                "rcv_by, rcv_date, is_wrqueue, bk_by, bk_date,\n" +
                "bk_type, is_rc, in_store_code, mn_out_way, is_out_qc, wp_code, \n" +
                "pl_code, dev_code, wu_code,\n" +
                "sub_code, pos_code, pos_type, dosage, is_bind, feeder_code, bind_by, \n" +
                "bind_date, unbind_by, unbind_date, ld_by, ld_date, lld_qty, ud_by,\n" +
                "ud_date, lud_qty, mn_code_t, wp_code_t, pl_code_t, dev_code_t,\n" +
                "wu_code_t, sub_code_t, pos_code_t, mp_stat_t, is_auto_bind,\n" +
                "is_check_qty, check_cause, is_online_check, online_check_by,\n" +
                "online_check_date, tf_code, tf_m_stat from \n" +
                "bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("mn_inc",b.getObject("mn_inc"));
        DataTable dts = masterDaoHelper.select(sql,temp);
        // If no station record matches b's mn_inc, no update is made for this result row.
        // moMtMoUpTbResultBmtm still inserts its log row afterward.
        if(dts.isEmpty()){
            return ;
        }

        DataTable ups = new DataTable();
        dts.forEach(k->{
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code",k.getObject("org_code"));
            up.setObject("old_mn_src_type",k.getObject("mn_src_type"));
            up.setObject("old_mn_code",k.getObject("mn_code"));
            up.setObject("old_tf_code",k.getObject("tf_code"));
            up.setObject("old_mn_inc",k.getObject("mn_inc"));

            up.setObject("tf_code",row.getObject("tf_code"));
            up.setObject("old_mp_stat_t",k.getObject("mp_stat_t"));
            up.setObject("mp_stat_t",b.getObject("mp_stat_t"));
            up.setObject("old_tf_m_stat",k.getObject("tf_m_stat"));
            up.setObject("tf_m_stat",b.getObject("tf_m_stat"));

            // Same mapping of tf_m_stat to lpn_mp_stat as in moMtMoUpTbResultBmtm.
            if(1==b.getInt("tf_m_stat")){
                up.setObject("lpn_mp_stat",4);
            }else if(2==b.getInt("tf_m_stat")){
                up.setObject("lpn_mp_stat",1);
            }else if(3==b.getInt("tf_m_stat")){
                up.setObject("lpn_mp_stat",6);
            }
            // old_lpn_mp_stat is added only when a new lpn_mp_stat was set. When tf_m_stat is
            // outside 1 to 3, neither key is in the update row.
            if(up.exists("lpn_mp_stat")){
                up.setObject("old_lpn_mp_stat",k.getObject("lpn_mp_stat"));
            }

            up.setObject("old_mn_code_t",k.getObject("mn_code_t"));
            up.setObject("mn_code_t",b.getObject("mn_code_t"));
            up.setObject("old_wp_code_t",k.getObject("wp_code_t"));
            up.setObject("wp_code_t",b.getObject("wp_code_t"));
            up.setObject("old_wu_code_t",k.getObject("wu_code_t"));
            up.setObject("wu_code_t",b.getObject("wu_code_t"));
            up.setObject("old_pl_code_t",k.getObject("pl_code_t"));
            up.setObject("pl_code_t",b.getObject("pl_code_t"));
            up.setObject("old_dev_code_t",k.getObject("dev_code_t"));
            up.setObject("dev_code_t",b.getObject("dev_code_t"));
            // old_sub_code_t is always recorded. The new value is b's sub_code_t if given;
            // otherwise it is "-" when b has a dev_code_t; otherwise it is not set. For example,
            // dev_code_t "D1" with an empty sub_code_t gives "-".
            up.setObject("old_sub_code_t",k.getObject("sub_code_t"));
            if(b.existsAndNotEmpty("sub_code_t")){
                up.setObject("sub_code_t",b.getObject("sub_code_t"));
            }else if(b.existsAndNotEmpty("dev_code_t")){
                up.setObject("sub_code_t","-");
            }

            up.setObject("old_pos_code_t",k.getObject("pos_code_t"));
            up.setObject("pos_code_t",b.getObject("pos_code_t"));

            up.setObject("old_is_check_qty",k.getObject("is_check_qty"));
            up.setObject("is_check_qty",b.getObject("is_check_qty"));


            up.setObject("old_check_cause",k.getObject("check_cause"));
            up.setObject("check_cause",b.getObject("check_cause"));
            //更新预留信息
            if(calResType==2){
                if(b.existsAndNotEmpty("wu_code")){
                    up.setObject("old_wu_code",k.getObject("wu_code"));
                    up.setObject("wu_code",b.getObject("wu_code"));
                }
            }

        });
        // All matched records are updated in one call.
        if(ups.isNotEmpty()){
            masterDaoHelper.updateTable("bs_mn_lpn",ups.getRows());
        }
    }
    //更新上料记录的调转编号。
    private void moMtMoUpMaterial(DataRow params){
        // Stamps tf_code on this order's mes_mo_mtrl_ld rows that still have none. This uses the
        // same filter moMtMo used to load row.mes_mo_mtrl_lds, and it runs after checkMaterial has
        // seen that data.
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        String sqlUp = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataRow up = new DataRowImpl();
        up.setObject("tf_code",row.getObject("tf_code"));
        up.setObject("org_code",moHd.getObject("org_code"));
        up.setObject("mo_code",moHd.getObject("mo_code"));
        up.setObject("updated_by",requestHelper.getUser().getUserCode());
        up.setObject("updated_date",masterDaoHelper.getServerDateTime());
        masterDaoHelper.update(sqlUp,up);

    }

    private void checkMaterial(DataRow params){

        // Gets the full params, including row with tb_result, tb_result_db and mes_mo_mtrl_lds. It
        // is called before any tf_code is stamped on load or station records.
        mesSmartTranService.checkMaterial(params);

    }

    /**
     * Requests the transfer result for this order.
     */
    private void moMtMoTbResult(DataRow params){

        DataRow row = params.getObject("row",DataRow.class);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        // mo_code_t is copied even when absent or empty. The array and code filters below are
        // added only when non-empty.
        temp.setObject("mo_code_t",params.getObject("mo_code_t"));
        temp.setObject("mtrl_tf_type",params.getObject("mtrl_tf_type"));
        temp.setObject("tf_mo_stat",params.getObject("tf_mo_stat"));

        if(params.existsAndNotEmpty("wu_array")){
            temp.setObject("wu_array",params.getObject("wu_array"));
        }
        if(params.existsAndNotEmpty("wu_code")){
            temp.setObject("wu_code",params.getObject("wu_code"));
        }
        if(params.existsAndNotEmpty("wp_array")){
            temp.setObject("wp_array",params.getObject("wp_array"));
        }
        if(params.existsAndNotEmpty("wp_code")){
            temp.setObject("wp_code",params.getObject("wp_code"));
        }
        //计算调转结果
        temp.setObject("fns_mo_flg","y");
        // fns_mo_flg is set to "y" just above before this call, and the two returned tables are
        // copied into row for the later update and insert steps.
        DataRow dataRow = mesPreTranService.queryCommStatements(temp);
        // tb_result drives the updates of existing station records. tb_result_db drives the
        // inserts of rows that have none.
        row.setObject("tb_result",dataRow.getObject("tb_result"));
        row.setObject("tb_result_db",dataRow.getObject("tb_result_db"));

    }


    /**
     * Creates the bs_mo_tf record with tf_stat 1 before the other writes. The code comes from
     * bsService.createCode with rule BS_TF_CODE for the order's organisation.
     */
    private void moMtAddBsMoTf(DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);

        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        // The production line code pl_code is taken from the schedule header loaded by moMtMo.
        DataRow moSchedHd = row.getObject("mo_sched_hd",DataRow.class);
        //保存前需要创建订单调转
        DataRow in = new DataRowImpl();
        //自动获取订单调转单号
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", moHd.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);
        in.setObject("tf_code", tfCode);
        in.setObject("org_code",moHd.getObject("org_code"));
        in.setObject("mo_code",moHd.getObject("mo_code"));
        in.setObject("prod_code",moHd.getObject("prod_code"));
        in.setObject("pl_code",moSchedHd.getObject("pl_code"));
        in.setObject("mtrl_tf_type",params.getObject("mtrl_tf_type"));
        in.setObject("tf_mo_stat",params.getObject("tf_mo_stat"));
        in.setObject("is_rx_bind_k","n");
        in.setObject("is_rx_bind_c","n");
        in.setObject("tf_stat",1);
        in.setObject("btf_user",requestHelper.getUser().getUserCode());
        in.setObject("btf_date",masterDaoHelper.getServerDateTime());

        in.setObject("mtool_tf_type",params.getObject("mtool_tf_type"));
        in.setObject("post_tf_type",params.getObject("post_tf_type"));

        //调转到新生产单时记录新单信息
        if(params.existsAndNotEmpty("mo_code_t")){
            // Relies on moMtMo having loaded mo_hd_new and mo_sched_hd_new under the same
            // mo_code_t condition.
            DataRow moHdNew = row.getObject("mo_hd_new",DataRow.class);
            in.setObject("mo_code_t",moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t",moHdNew.getObject("prod_code"));
            DataRow moSchedHdNew = row.getObject("mo_sched_hd_new",DataRow.class);
            in.setObject("pl_code_t",moSchedHdNew.getObject("pl_code"));
        }
        in.setObject("remark",messageHelper.get("mes.msg.0289"));
        masterDaoHelper.insertTable("bs_mo_tf",in);
        // tf_code is put into row only after the insert. Every later step that stamps or reloads
        // the transfer reads it from there.
        row.setObject("tf_code",tfCode);

    }

    /**
     * Loads the order and schedule headers, the order's load records that have no tf_code yet,
     * and, when mo_code_t is given, the target order's two headers. All of these go into the
     * shared row.
     */
    private void moMtMo(DataRow params) {

        DataRow row = params.getObject("row",DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mo");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd",dataRow);
        // The same request row is reused for each lookup, so it is cleared each time to keep old
        // keys out of the next query.
        in.clear();
        in.setObject("model_code","bs_mo_sched");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1);
        DataRow data1 = checkHelper.checkData(in);
        row.setObject("mo_sched_hd",data1);
        in.clear();

        // The query key comes from the loaded header rather than from params.
        in.setObject("org_code",dataRow.getObject("org_code"));
        in.setObject("mo_code",dataRow.getObject("mo_code"));
        
        String sql = "select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code,\n" +
                "pl_code, dev_code, wu_code, sub_code, pos_code, pos_type, mtrl_code,\n" +
                "mtrl_spcl, dosage, is_main, main_code, lpn_id, lpn, ld_stat,\n" +
                "feeder_code, ld_qty, ld_by, ld_date, used_qty, loss_qty, remain_qty,\n" +
                "suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty, mod_used_qty,\n" +
                "is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat\n" +
                "from mes_mo_mtrl_ld \n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataTable dts = masterDaoHelper.select(sql,in);
        // The load records are kept in row, so checkMaterial, which receives params, can see them.
        row.setObject("mes_mo_mtrl_lds",dts);
        
        //region 目的：获取被转入的单据。
        if(params.existsAndNotEmpty("mo_code_t")){
            // The target order is looked up with the same check_type 1 as the source order.
            in.clear();
            in.setObject("model_code","bs_mo");
            in.setObject("org_code",params.getObject("org_code"));
            in.setObject("mo_code",params.getObject("mo_code_t"));
            in.setLong("check_type",1);
            DataRow dataRowNew = checkHelper.checkData(in);
            row.setObject("mo_hd_new",dataRowNew);
            in.clear();
            in.setObject("model_code","bs_mo_sched");
            in.setObject("org_code",params.getObject("org_code"));
            in.setObject("mo_code",params.getObject("mo_code_t"));
            in.setLong("check_type",1);
            DataRow dataNew2 = checkHelper.checkData(in);
            row.setObject("mo_sched_hd_new",dataNew2);
        }

    }

    /**
     * Same six keys that checkMoTfStat requires.
     */
    private void moMtParams(DataRow params) {

        checkHelper.checkParams(params,new String[]{
                "org_code"
                ,"mo_code"
                ,"tf_mo_stat"
                ,"mtrl_tf_type"
                ,"mtool_tf_type"
                ,"post_tf_type"
        },3);
    }

    /**
     * Looks up the order with the flags 1, 2048 and 4096 combined, then applies the 180,000 ms
     * lock window. For example, a lock set 150 seconds ago gives 150,000, which is below the
     * limit, so the call throws mes.msg.0319. At exactly 180 seconds it passes.
     */
    private void checkBreMoData(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code","bs_mo");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1|2048|4096);
        DataRow dataRow = checkHelper.checkData(in);
        if(dataRow.existsAndNotEmpty("tf_lock_date")){
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            long currTime = serverDateTime.getTime()-tfLockDate.getTime();
            // If tf_lock_date is later than server time, the difference is negative and is also
            // rejected.
            if(currTime<180*1000){
                String msg = messageHelper.getAsFormat("mes.msg.0319",dataRow.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }

    private void checkBreMoParams(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","mo_code"},3);
    }

    /**
     * Same lock rule as checkBreMoData, but applied to the mo_hd that ckMoTfStatMo stored, so it
     * has to run after that method.
     */
    private void ckMoTfStatLock(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        if(moHd.existsAndNotEmpty("tf_lock_date")){
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = moHd.getDate("tf_lock_date");
            long currTime = serverDateTime.getTime()-tfLockDate.getTime();
            if(currTime<180*1000){
                String msg = messageHelper.getAsFormat("mes.msg.0319",moHd.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Differs from checkBreMoData only by the extra flag 8 in check_type. The header is cached as
     * row.mo_hd.
     */
    private void ckMoTfStatMo(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mo");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        in.setLong("check_type",1|8|2048|4096);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd",dataRow);
    }

    /**
     * Requires the order key and the four transfer type codes.
     */
    private void ckMoTfStatParams(DataRow params) {
        checkHelper.checkParams(params,new String[]{
                "org_code"
                ,"mo_code"
                ,"tf_mo_stat"
                ,"mtrl_tf_type"
                ,"mtool_tf_type"
                ,"post_tf_type"
        },3);
    }

    /**
     * Same logic as upMoTfBsMoCache: creates params.row if missing and sets s_time once, from
     * params or else the local time.
     */
    private void ckMoTfStatCache(DataRow params) {
        if(params.notExists("row")){
            DataRow row = new DataRowImpl();
            params.setObject("row",row);
        }
        DataRow row = params.getObject("row",DataRow.class);
        if(row.notExists("s_time")){
            if(params.existsAndNotEmpty("s_time")){
                row.setDate("s_time",params.getDate("s_time"));
            }else{
                row.setDate("s_time",new Date());
            }
        }

    }
}
