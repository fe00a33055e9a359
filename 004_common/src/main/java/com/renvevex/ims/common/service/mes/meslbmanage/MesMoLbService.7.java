package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoLbService extends BaseService{

    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 获取产品标签初始生成时，最大包装数量；
     */
    private BigDecimal getInitMmlBsMoTpwpQty(DataRow temp) {
        // Each label counts as lb_qty, or as init_lb_qty when lb_qty is zero or below, so transfer
        // labels created with lb_qty 0 still count at their planned size. Only labels whose type
        // is the new_lbtype_code of a bs_mo_tpwp row for the same org and mo are summed.
        String sql = "select sum(case when a.lb_qty <=0 then a.init_lb_qty else a.lb_qty end) as count_qty\n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = a.org_code \n" +
                "and bs_mo_tpwp.mo_code = a.mo_code \n" +
                "and bs_mo_tpwp.new_lbtype_code = a.lbtype_code  \n" +
                "where bs_mo_tpwp.new_lbtype_code =:new_lbtype_code \n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                " and (a.is_wp_cmp='n' or a.lbwp_id is not null )  and a.created_date between :start and :end ";
        // Writes start and end into the caller's row as bind values. The window runs from that
        // row's created_date up to one day past server time, so labels created today are always
        // inside it.
        temp.setObject("start",temp.getObject("created_date"));
        temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null==dataRow){
            return BigDecimal.ZERO;
        }
        return dataRow.getNumeric("count_qty");
    }

    private DataTable getChangeLbData(DataRow params) {
        //执行转标签的工序
        String sql="select bs_label_temp.label_temp_name,bs_mo_tpwp.lbcre_type,\n" +
                "bs_label_temp.prt_tool_type, \n" +
                "bs_mo_tpwp.wp_code,bs_mo_tpwp.new_lbtype_code,bs_mo_tpwp.lb_stdqty,bs_mo_tpwp.lbrule_code,\n" +
                "bs_mo_tpwp.label_temp_code,bs_mo_tpwp.olbrule_code ,bs_wp.wp_name \n" +
                "from bs_mo_tpwp\n" +
                "left join bs_label_temp on bs_label_temp.label_temp_code  = bs_mo_tpwp.label_temp_code  \n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code  \n" +
                "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code \n" +
                "and bs_mo_tpwp.is_tf_lb ='y' and bs_mo_tpwp.new_lbtype_code is not null order by bs_mo_tpwp.seq";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * diyType 1 builds initial labels of init_lbtype_code with their quantity set. diyType 2
     * builds transfer labels with lb_qty 0 and the planned size in init_lb_qty. Any other value
     * leaves quantity and type unset. Rows are inserted in batches of up to count.
     */
    private void addMesMoLbs(int diyType, List<String> lbCodes, DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        int count = 10000;
        DataTable adds = new DataTable();
        List<String> listLntno = new ArrayList<>();
        List<String> listLntno1 = new ArrayList<>();
        // All lot numbers come from one bsCrtLbCode call sized to lbCodes, so one request gets a
        // consecutive run.
        if(params.existsAndNotEmpty("prod_lotno")){
            DataRow v = new DataRowImpl();
            v.setObject("org_code",moData.getObject("org_code"));
            v.setObject("lbrule_code",params.getObject("prod_lotno"));
            v.setObject("anum",lbCodes.size());
            v.setObject("asystem","mes");
            listLntno = bsService.bsCrtLbCode(v);
        }

        for(int i=0;i<lbCodes.size();i++){
            DataRowImpl add=new DataRowImpl();
            adds.add(add);
            if(params.existsAndNotEmpty("prod_lotno")){
                //加批号的时候直接用所及生成的批号，防止非连续的问题，在一次调用中生成
                String s = listLntno.get(listLntno1.isEmpty() ? 0 : listLntno1.size());
                listLntno1.add(s);
                add.setObject("prod_lotno",s);
            }
            add.setObject("org_code",moData.getObject("org_code"));
            add.setObject("mo_code",moData.getObject("mo_code"));
            add.setObject("lb_code",lbCodes.get(i));
            add.setObject("wp_rs",99);
            add.setObject("ng_judge_type",0);
            add.setObject("src_lb_type",99);
            add.setObject("et_side",0);
            add.setObject("track_num",0);
            add.setObject("is_chg_lb","n");
            add.setObject("is_wp_cmp","n");
            add.setObject("is_print","n");
            add.setObject("is_split_lb","n");
            add.setObject("is_tf_lb","n");
            add.setObject("is_cpx_pack","n");
            add.setObject("is_sdcl","n");
            switch (diyType) {
                case 1:
                    add.setObject("lb_qty",moData.getObject("lb_stdqty"));
                    add.setObject("init_lb_qty",moData.getObject("lb_stdqty"));
                    // alb_qty overrides the standard quantity whenever the key exists, even if its
                    // value is empty.
                    if (params.exists("alb_qty")) {
                        add.setObject("lb_qty",params.getObject("alb_qty"));
                        add.setObject("init_lb_qty",params.getObject("alb_qty"));
                    }
                    // Only the last label's lb_qty takes the remainder; init_lb_qty keeps the full
                    // size. Example: std 100 and remainder 50 on the third label gives lb_qty 50,
                    // init_lb_qty 100.
                    if (i == lbCodes.size()-1 && params.existsAndNotEmpty("lb_stdqty_last")){
                        add.setObject("lb_qty",params.getObject("lb_stdqty_last"));
                    }
                    // This is the same for every row, so it fails at i = 0, before any insert.
                    if(moData.notExistsOrIsEmpty("init_lbtype_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.getColumn("init_lbtype_code")));
                    }
                    add.setObject("lbtype_code",moData.getObject("init_lbtype_code"));
                    break;
                case 2:
                    add.setObject("lb_qty",BigDecimal.ZERO);
                    add.setObject("init_lb_qty",params.getObject("lb_stdqty"));
                    // For transfer labels the remainder goes into init_lb_qty, and lb_qty stays 0.
                    if (i == lbCodes.size()-1 && params.existsAndNotEmpty("lb_stdqty_last")){
                        add.setObject("init_lb_qty",params.getObject("lb_stdqty_last"));
                    }
                    add.setObject("lbtype_code",params.getObject("new_lbtype_code"));
                    break;
                default:
                    break;
            }
            // The interceptor lambdas hold a reference to adds, so they see the current batch. The
            // table is cleared after each flush, so the tail block below inserts only the rows
            // left over.
            if(adds.size()>=count){
                checkHelper.checkCustomInterfaceCall(
                        () -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds)
                );
                masterDaoHelper.insertTable("mes_mo_lb", adds);
                checkHelper.checkCustomInterfaceCall(
                        () -> mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds)
                );
                // Phase type 5 also needs one mes_mo_lb_mas row per inserted label.
                if(5==moData.getInt("phase_type") && adds.isNotEmpty()){
                    addMasLb(moData,adds);
                }
                adds.clear();
            }
        }
        if(adds.isNotEmpty()){
            checkHelper.checkCustomInterfaceCall(
                    () -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params, adds)
            );
            masterDaoHelper.insertTable("mes_mo_lb", adds);
            checkHelper.checkCustomInterfaceCall(
                    () -> mesServiceIntercept.mesMoLbAfterSaveForApi(params, adds)
            );
        }
        // If the last flush above cleared the table, adds is empty here, so the same labels are
        // never written to mas twice.
        if(5==moData.getInt("phase_type") && adds.isNotEmpty()){
            addMasLb(moData,adds);
        }
    }

    /**
     * Writes one mas row per label, with zero flow and pass quantities and status 0.
     */
    private void addMasLb(DataRow moData, DataTable adds) {
        DataTable masAdds = new DataTable();
        for(int i=0;i<adds.size();i++){
            DataRow lbrow=adds.get(i);
            DataRowImpl add=new DataRowImpl();
            masAdds.add(add);
            add.setObject("org_code",moData.getObject("org_code"));
            add.setObject("mo_code",moData.getObject("mo_code"));
            add.setObject("lb_code",lbrow.getString("lb_code"));
            add.setObject("wp_flow_qty",BigDecimal.ZERO);
            add.setObject("wp_pass_qty",BigDecimal.ZERO);
            add.setObject("lb_is_out","n");
            add.setObject("isrp_tpwp","n");
            add.setObject("wp_flow_stat",0);
            add.setObject("lb_stat",0);
        }
        masterDaoHelper.insertTable("mes_mo_lb_mas",masAdds);
    }

    private void addInParam(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // For partial generation, anum becomes the requested diy_qty and replaces any earlier
        // value.
        if ("part".equals(params.getString("diy_option"))) {
            //若为部分生成标签
            row.setObject("anum", params.getObject("diy_qty"));//要生标签的数量
        }
        // anum must be a whole count. A fractional value rounds up, e.g. 10.5 becomes 11.
        row.setObject("anum", row.getNumeric("anum").setScale(0, RoundingMode.CEILING).longValue());//向上取整
    }

    /**
     * Initial labels need init_lbtype_code, lbcre_type 0 and no olbrule_code. With lbrule_code
     * set, codes follow that rule (diy_genlbcode 1). Otherwise the label type must have
     * lb_crt_type 2, and codes follow the type (diy_genlbcode 2).
     */
    private void disposeLbtypeOne(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        if (moData.notExistsOrIsEmpty("init_lbtype_code")) { //生产命令未维护标签类型
            String msg = messageHelper.getAsFormat("mes.msg.0991", moData.getString("mo_code"));
            throw new BusinessException(msg);
        }
        if (0 != moData.getInt("lbcre_type")) { //标签创建方式不为自动
            String val1 = columnMapHelper.getColumnValueName("lbcre_type", moData.getInt("lbcre_type"));//标签创建方式
            String msg = messageHelper.getAsFormat("mes.msg.1722",  messageHelper.getColumn("init_lbtype_code"), moData.getString("init_lbtype_code"), val1);
            throw new BusinessException(msg);
        }
        if (moData.existsAndNotEmpty("olbrule_code")) {  //无包装标签编码不为空
            String msg = messageHelper.getAsFormat("mes.msg.1723", messageHelper.getColumn("init_lbtype_code"), moData.getString("init_lbtype_code"));
            throw new BusinessException(msg);
        }
        if (moData.existsAndNotEmpty("lbrule_code")) { //包装标签编码不为空
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", moData.getObject("lbrule_code")); //包装标签编码规则
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setObject("org_code", moData.getObject("org_code"));
        in.setObject("lbtype_code", moData.getObject("init_lbtype_code"));//生产命令维护的标签类型
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);
        if (2 != dataRow.getInt("lb_crt_type")) { //标签生成方式
            String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("init_lbtype_code"), moData.getObject("init_lbtype_code"));
            throw new BusinessException(msg);
        }
        row.setInt("diy_genlbcode", 2);//依据类型
        row.setObject("lbtype_code", dataRow.getObject("lbtype_code"));//标签类型
        // The type is also stored in params as new_lbtype_code for later steps.
        params.setObject("new_lbtype_code", dataRow.getObject("lbtype_code"));//标签类型

    }


    /**
     * A transfer label at wp_code uses the first matching bs_mo_tpwp row in seq order. It needs
     * lbcre_type 1 and no olbrule_code. Its code comes from lbrule_code, or else from a type with
     * lb_crt_type 2.
     */
    private void disposeLbtypeTwo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        String wpCode = params.getString("wp_code");
        DataTable changeLbDatas = getChangeLbData(params);
        if (changeLbDatas.isEmpty()) {
            //未维护转标签工序
            String msg = messageHelper.getAsFormat("bs.msg.2553",moData.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
        //转标签工序
        List<DataRowImpl> wps = changeLbDatas.stream().filter(b -> wpCode.equals(b.getString("wp_code"))).collect(Collectors.toList());
        // Rows exist for the mo, but none is for this work procedure. The same message is used as
        // for no rows at all.
        if (wps.isEmpty()) {
            //未维护转标签工序
            String msg = messageHelper.getAsFormat("bs.msg.2553",moData.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
        DataRow bsMoTpwpHdTf = wps.get(0);
        row.setObject("bs_mo_tpwp_hd_tf",bsMoTpwpHdTf);
        if (1 != bsMoTpwpHdTf.getInt("lbcre_type")) { //标签创建方式不为手工
            String val1 = columnMapHelper.getColumnValueName("lbcre_type", bsMoTpwpHdTf.getInt("lbcre_type"));//标签创建方式
            String msg = messageHelper.getAsFormat("mes.msg.1722",  messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getString("new_lbtype_code"), val1);
            throw new BusinessException(msg);
        }
        if (bsMoTpwpHdTf.existsAndNotEmpty("olbrule_code")) {  //转标签类型
            String msg = messageHelper.getAsFormat("mes.msg.1723",  messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getString("new_lbtype_code"));
            throw new BusinessException(msg);
        }
        //依据类型方式
        if (bsMoTpwpHdTf.notExistsOrIsEmpty("lbrule_code")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lbtype");
            in.setObject("org_code", moData.getObject("org_code"));
            in.setObject("lbtype_code", bsMoTpwpHdTf.getObject("new_lbtype_code"));
            in.setLong("check_type", 9L);
            DataRow dataRowTemp = checkHelper.checkData(in);
            if (2 != dataRowTemp.getInt("lb_crt_type")) { //标签生成方式
                String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("new_lbtype_code"), bsMoTpwpHdTf.getObject("new_lbtype_code"));
                throw new BusinessException(msg);
            }
            row.setObject("bs_lbtype_hd_tf",dataRowTemp);
        }

        if (bsMoTpwpHdTf.existsAndNotEmpty("lbrule_code")) { //转标签编码规则
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", bsMoTpwpHdTf.getObject("lbrule_code")); //包装标签编码规则
        } else {
            // bs_lbtype_hd_tf was set above in this call, because this branch is taken exactly
            // when lbrule_code is empty.
            DataRow bsLbtypeHdTf = row.getObject("bs_lbtype_hd_tf", DataRow.class);
            row.setInt("diy_genlbcode", 2);//依据类型
            row.setObject("lbtype_code", bsLbtypeHdTf.getObject("lbtype_code"));//标签类型
        }
    }

    /**
     * new_lbtype_code is taken from sub_lbtype_code before any check, so it stays set even when
     * validation throws.
     */
    private void disposeLbtypeThree(DataRow params) {
        params.setObject("new_lbtype_code",params.getObject("sub_lbtype_code"));
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        String subLbtypeCode = params.getString("sub_lbtype_code");
        DataTable rowBsMoLbStdaccs = getBsMoLbStdacc(params);
        if (rowBsMoLbStdaccs.isEmpty()) {
            //生产命令配额未维护组标签类型
            String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"), subLbtypeCode, params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        List<DataRowImpl> subs = rowBsMoLbStdaccs.stream().filter(b -> subLbtypeCode.equals(b.getString("sub_lbtype_code"))).collect(Collectors.toList());
        if (subs.isEmpty()) {
            String val1 = checkHelper.getColumnNameAndValue(params, "mo_code", "wp_code");//生产命令，工序
            String msg = messageHelper.getAsFormat("mes.msg.1725", val1);
            throw new BusinessException(msg);
        }
        DataRow bsMoLbStdaccHdTf = subs.get(0);
        row.setObject("bs_mo_lb_stdacc_hd_tf",bsMoLbStdaccHdTf);
        if (bsMoLbStdaccHdTf.existsAndNotEmpty("olbrule_code")) {  //无包装标签编码不为空
            String msg = messageHelper.getAsFormat("mes.msg.1723", messageHelper.getColumn("sub_lbtype_code"), bsMoLbStdaccHdTf.getString("sub_lbtype_code"));
            throw new BusinessException(msg);
        }
        //依据类型方式
        if (bsMoLbStdaccHdTf.notExistsOrIsEmpty("sub_lbrule_code")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lbtype");
            in.setObject("org_code", moData.getObject("org_code"));
            in.setObject("lbtype_code", bsMoLbStdaccHdTf.getObject("sub_lbtype_code"));
            in.setLong("check_type", 9L);
            DataRow dataRowTemp = checkHelper.checkData(in);
            if (2 != dataRowTemp.getInt("lb_crt_type")) { //标签生成方式
                String msg = messageHelper.getAsFormat("mes.msg.1724", moData.getString("mo_code"), messageHelper.getColumn("sub_lbtype_code"), bsMoLbStdaccHdTf.getObject("sub_lbtype_code"));
                throw new BusinessException(msg);
            }
            row.setObject("bs_lbtype_hd_tf",dataRowTemp);
        }

        if (bsMoLbStdaccHdTf.existsAndNotEmpty("sub_lbrule_code")) { //组标签编码存在
            row.setInt("diy_genlbcode", 1); //依据编码规则
            row.setObject("lbrule_code", bsMoLbStdaccHdTf.getObject("sub_lbrule_code")); //包装标签编码规则
        } else {
            // bs_lbtype_hd_tf was set above in this call, because this branch is taken exactly
            // when sub_lbrule_code is empty.
            DataRow bsLbtypeHdTf = row.getObject("bs_lbtype_hd_tf", DataRow.class);
            row.setInt("diy_genlbcode", 2);//依据类型
            row.setObject("lbtype_code", bsLbtypeHdTf.getObject("lbtype_code"));//标签类型
        }
    }

    private void checkFirstLbCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        BigDecimal qty = getInitQty(params, moData);
        row.setObject("anum",qty);
    }

    private void checkMoReMerchandise(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moData = row.getObject("mo_hd", DataRow.class);
        if (2 == moData.getInt("mo_type")) { //生产命令行业务类型
            String val = columnMapHelper.getColumnValueName("mo_type", moData.getInt("mo_type"));
            String msg = messageHelper.getAsFormat("mes.msg.2205", moData.getString("mo_code"), val);
            throw new BusinessException(msg);
        }
    }

    //标签初始数量
    private BigDecimal getInitQty(DataRow params, DataRow moData) {
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");//生产命令数量
        BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
        BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
        if ("all".equals(params.getString("diy_option"))) { //生成全部
            BigDecimal b1 = NumberUtils.subtract(maxLbStdqty, mesMoLbQty);
            if (NumberUtils.notEqual(b1, BigDecimal.ZERO) && NumberUtils.notEqual(BigDecimal.ZERO, lbStdqty)){
                BigDecimal[] bigDecimals = b1.divideAndRemainder(lbStdqty);
                BigDecimal bigDecimal = bigDecimals[1];//余数
                if (NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)) {
                    params.setObject("lb_stdqty_last",bigDecimal);
                }
            }
        }
        if ("part".equals(params.getString("diy_option"))) { //生成部分
            // Partial requests are limited by getMaxLbStdqty instead of p_qty.
            maxLbStdqty = getMaxLbStdqty(moData);
            BigDecimal diyQty = params.getNumeric("diy_qty"); //生成标签数
            if (1 == params.getInt("diy_type")) { //标签类型
                // With diy_type 1, diy_qty counts labels, so it is turned into a quantity before
                // the limit check. Example: 3 labels × 100 = 300.
                diyQty = NumberUtils.multiply(diyQty, lbStdqty);
            }
            if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
                // When is_check_qty is "n", exceeding the limit returns 1 instead of failing.
                if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                    return BigDecimal.ONE;
                }
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
            }
        }
        // Nothing is left to label. Part and all report different messages.
        if (NumberUtils.greaterEqual(mesMoLbQty, maxLbStdqty)) {
            if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                return BigDecimal.ONE;
            }

            if ("part".equals(params.getString("diy_option"))) { //生成部分
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0008"));
            }
        }
        if (NumberUtils.lessEqual(NumberUtils.subtract(maxLbStdqty, mesMoLbQty), BigDecimal.ZERO)) {
            if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
                return BigDecimal.ONE;
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
        }
        // Both sides are divided by the same lb_stdqty, so the difference is in labels.
        if (!"part".equals(params.getString("diy_option")) && 1 == params.getInt("diy_type")) { //标签类型
            maxLbStdqty = NumberUtils.divide(maxLbStdqty,lbStdqty);
            mesMoLbQty = NumberUtils.divide(mesMoLbQty,lbStdqty);
        }
        return NumberUtils.subtract(maxLbStdqty, mesMoLbQty);
    }

    /**
     * lb_stdqty must lie within 0 and the order limit. The transfer row's value is checked when
     * one is given, otherwise the mo's value.
     */
    private void checkMoLbStdqty(DataRow params, DataRow changeLbData, DataRow moData) {
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");//生产命令数量
        if ("part".equals(params.getString("diy_option"))) { //生成部分
            maxLbStdqty = getMaxLbStdqty(moData);
        }
        if (null == changeLbData) {
            checkHelper.checkNumberDataRow(moData, "lb_stdqty", 65536L, BigDecimal.ZERO, maxLbStdqty);
            return;
        }
        checkHelper.checkNumberDataRow(changeLbData, "lb_stdqty", 65536L, BigDecimal.ZERO, maxLbStdqty);
    }

    private void checkParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // Defaults: partial generation, lb_skip "y", and an empty row holder, so later steps can
        // read row without a null check.
        if (params.notExistsOrIsEmpty("diy_option")) {
            params.setString("diy_option", "part");
        }
        if (params.notExistsOrIsEmpty("lb_skip")) {
            params.setString("lb_skip", "y");
        }
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        getMo(params);
    }

    /**
     * 删除精细管理数据程序
     */
    private void accMoLbDel(DataRow params) {
        delMoMoLbAcclbs(params);
    }

}
