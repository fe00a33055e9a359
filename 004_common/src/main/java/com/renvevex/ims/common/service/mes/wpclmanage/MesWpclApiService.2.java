package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;

/**
 * API service whose check methods each validate one scanned value (a work order, station or unit),
 * then record it in the behavior row whose behavior_seq matches the request, adding that row when
 * none matches.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {


    //********************************************************************************************
    //***********************            check 相关          **************************************
    //********************************************************************************************
    /**
     * 检查工单，自动设置行为信息记录
     * 校验工单，此工单本工序的：是否收集工序、是否退料、是否不良处理、是否批次作业。如果通过校验就修改行为记录
     *
     * @param inParams behavior_params、org_code、scan_value、behavior_seq
     * @return behavior_params
     */
    public DataRow checkMoForAccLbWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "mo_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        // The result starts with the incoming behavior params, so when behavior_seq is absent the
        // caller gets them back as received.
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        // The work order is read from the scanned value, not from a mo_code entry in inParams.
        String moCode = inParams.getString(getScanValueKey());

        // This row goes to checkMoStat, so the order status is checked before any step data is
        // read.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        //检查工单状态
        checkMoStat(p);

        // This stays empty when no behavior row holds a station yet, and then every per-step check
        // below is skipped.
        String wpCode = "";
        // Behavior params must be present and each row must carry an output row, because getRows()
        // and the reads below have no null checks.
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        //获取到扫码的工序
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                // The first row with a non-empty wp_code wins. Stations in later rows are ignored.
                wpCode = output.getString("wp_code");
                break;
            }
        }
        //获取到此工单本工序的数据
        if (StringUtils.isNotEmpty(wpCode)) {
            // lbwp_dpart_type is selected only for the side-warehouse check below. The other flag
            // columns feed the assertions that follow the lookup.
            String sql = "select mo_tpwp_id,wp_code,is_clct_wp,is_tf_lb,is_ngdeal_wp,is_bat_qc,lbwp_dpart_type\n" +
                    "from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code";
            //必要参数
            DataRow tpwpP = DataRowImpl.create();
            tpwpP.setObject("org_code", orgCode);
            tpwpP.setObject("mo_code", moCode);
            tpwpP.setObject("wp_code", wpCode);
            //检查是否查询到工单本工序数据
            DataRow dsMoTpwp = masterDaoHelper.selectOne(sql, tpwpP);
            // dsMoTpwp is dereferenced on the next lines, so this assertion must end the call when
            // no row matches. The flags then compare exact lowercase text. Only 'n' in is_clct_wp
            // is rejected, so null passes. Only 'y' rejects is_ngdeal_wp, is_tf_lb and is_bat_qc,
            // so null or 'Y' passes. An lbwp_dpart_type of 1 is rejected here, while
            // checkWpForInOutWp requires 1. Java builds each message argument before the assertion
            // runs, so every message is formatted even when its check passes.
            BusinessAssertion.isFalse(dsMoTpwp == null, messageHelper.getAsFormat("bs.msg.2660", moCode, wpCode));
            //工单本工序，收集工序
            BusinessAssertion.isFalse("n".equals(dsMoTpwp.getString("is_clct_wp")), messageHelper.getAsFormat("bs.msg.2661", moCode, wpCode));
            //检验不良处理工序
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_ngdeal_wp")), messageHelper.getAsFormat("bs.msg.2666", moCode, wpCode));

            //批次退料工序
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_tf_lb")), messageHelper.getAsFormat("bs.msg.2663", moCode, wpCode));

            //是否批次作业
            BusinessAssertion.isFalse("y".equals(dsMoTpwp.getString("is_bat_qc")), messageHelper.getAsFormat("bs.msg.2664", moCode, wpCode));
            //工位的线边仓是否为追溯仓，检验 追溯仓 状态是否可用
            BusinessAssertion.isFalse(1 == dsMoTpwp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsMoTpwp, "wp_code", "lbwp_dpart_type"));

            // The step must also have at least one bs_mo_lb_stdacc row, joined on mo_tpwp_id.
            // tpwpP is reused, so its wp_code filters the joined bs_mo_tpwp side.
            String stdSql = "select 1 from bs_mo_lb_stdacc a\n" +
                    "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id \n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
            Boolean hasData = masterDaoHelper.hasData(stdSql, tpwpP);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2677", moCode, wpCode));
        }

        //设置行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            // Only the first row whose behavior_seq matches is updated. Rows must be DataRowImpl
            // instances, or the cast above throws.
            if (dataRow != null) {
                // An existing row must already hold output and show_info. Both are edited in place
                // without null checks.
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                output.setObject("mo_code", moCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                showInfo.setObject("mo_code", moCode);
            }
            //没有查询出，需要新增一行
            else {
                // A new row gets the same keys the update branch reads (behavior_seq, input,
                // output, show_info), so a later call with the same behavior_seq finds it and
                // updates it.
                dataRow=new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setObject("input", moCode);
                DataRow output =new DataRowImpl();
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                output.setString("mo_code", moCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                //获取当前工序信息时，用扫描的工单自动填充，不让用户再输入
                showInfo.setString("mo_code", moCode);
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置工单扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工单是否是工位专用工单
        checkMoWpWu(orgCode, result);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForCurrentWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // is_tf_lb 'n' is part of the lookup filter, so a return station is not found here.
        // checkWpForTfWp filters on 'y' instead.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // Each station check writes its own wp_type. It is 1 here, 5 in checkWpForAccWp, 2
                // in checkWpForQcWp and 7 in checkWpForRpWp. enable_wrule 'y' is set only here and
                // in checkWpForQcWp.
                output.setObject("wp_type", 1);
                output.setObject("enable_wrule", "y");
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                // wp_name comes from the bs_wp row found above, not from the scan.
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                // In this branch input is the station code. The update branch copies the raw scan
                // value, which is the same string.
                dataRow=new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 1);
                output.setObject("enable_wrule", "y");
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForTfWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // Only stations flagged is_tf_lb 'y' pass this lookup, the reverse of the other station
        // checks.
        p.setObject("is_tf_lb", "y");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                // No wp_type is written here, so an existing row keeps whatever wp_type it already
                // had.
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForRpWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 410633L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                // wp_type 7 is written in both branches of this method.
                output.setObject("wp_type", 7);
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_type", 7);
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验工位
     * 校验，工位是否存在，状态是否可用，是否退料工位，
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForInOutWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        // After the lookup, this station's lbwp_dpart_type must be 1. That is the value
        // checkMoForAccLbWp rejects for the order step.
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 213001L);
        //工位的线边仓类型必须为 1
        BusinessAssertion.isTrue(1 == dsWp.getInt("lbwp_dpart_type"), checkHelper.getColumnStatNotOptMsg(dsWp, "wp_code", "lbwp_dpart_type"));
        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = DataRowImpl.create();
                output.setString("wp_code", wpCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
            //设置扫码行为信息
            result.setObject(this.getBehaviorParamsKey(), behaviorParam);
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 检查接收工位，自动设置行为信息记录
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForAccWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        //设置行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type 5 is written in both branches of this method. Unlike
                // checkWpForCurrentWp, enable_wrule is not set.
                output.setObject("wp_type", 5);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 5);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 检查工位报检
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     */
    public DataRow checkWpForQcWp(DataRow inParams) {
        //必要检查，必要参数
        checkParams(inParams, "wp_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wpCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("wp_code", wpCode);
        p.setObject("is_tf_lb", "n");

        //根据工位获取工位信息
        DataRow dsWp = checkHelper.checkData("bs_wp", p, 475145L);

        //是否退料工位、是否存在、是否为使用
        //如果是有行为记录。保存扫描的工位
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                DataRow output = dataRow.getObject("output", DataRow.class);
                output.setObject("wp_code", wpCode);
                // wp_type 2 and enable_wrule 'y' are written in both branches, and a new row gets
                // the same values.
                output.setObject("wp_type", 2);
                output.setObject("enable_wrule", "y");
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                showInfo.setObject("wp_code", wpCode);
                showInfo.setObject("wp_name", dsWp.getString("wp_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wpCode);
                DataRow output = new DataRowImpl();
                //获取当前工序信息时，用扫描的wp填充，不让用户再输入
                output.setObject("wp_code", wpCode);
                output.setObject("wp_type", 2);
                output.setObject("enable_wrule", "y");
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = new DataRowImpl();
                showInfo.setString("wp_code", wpCode);
                showInfo.setString("wp_name", dsWp.getString("wp_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }

        //查询工位是否是工位专用工位
        result = getWpWu(orgCode, wpCode, inParams);
        return result;
    }

    /**
     * 校验单位
     * 单位状态可用，且已扫工位时检查 单位-工位 专用关系
     *
     * @param inParams org_code、scan_value、behavior_params、behavior_seq
     * @return behavior_params
     */
    public DataRow checkWuForWp(DataRow inParams) {

        //必要检查，必要参数
        checkParams(inParams, "wu_code");

        //初始返回参数
        DataRow result = DataRowImpl.create();
        result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

        //参数。
        String orgCode = inParams.getString("org_code");
        String wuCode = inParams.getString(getScanValueKey());

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        // The same p row is reused below for the unit-station lookup.
        p.setObject("wu_code", wuCode);

        //根据单位获取单位信息
        DataRow dsWu = checkHelper.checkData("bs_wu", p, 9L);

        //查询工位编码,如果重复了，就拿第一个扫的wp
        String wpCode = "";
        // The same first-station-wins rule as the work-order check applies here.
        DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
        for (DataRow dataRow : behaviorParam.getRows()) {
            DataRow output = dataRow.getObject("output", DataRow.class);
            boolean containsKey = output.existsAndNotEmpty("wp_code");
            if (containsKey) {
                wpCode = output.getString("wp_code");
                break;
            }
        }

        //检查 单位-工位 专用关系
        if (StringUtils.isNotEmpty(wpCode)) {
            // p now also carries wp_code, so the bs_wp_wu lookup filters on org, unit and station
            // together. When no station has been scanned, this relation is not checked at all.
            p.setObject("wp_code", wpCode);
            DataRow dsWpWu = checkHelper.checkData("bs_wp_wu", p, 0L);
            BusinessAssertion.isFalse(dsWpWu == null, messageHelper.getAsFormat("mes.msg.1871", wuCode, wpCode));
        }

        //设置扫码行为信息
        if (inParams.existsAndNotEmpty("behavior_seq")) {
            //查询出行为信息记录，并且设置数据
            DataRowImpl dataRow = (DataRowImpl) behaviorParam.stream().filter(row -> row.getLong("behavior_seq") == inParams.getLong("behavior_seq")).findFirst().orElse(null);
            if (dataRow != null) {
                dataRow.setObject("input", inParams.getString(this.getScanValueKey()));
                DataRow output = dataRow.getObject("output", DataRow.class);
                //获取当前工序信息时，用扫描的单位自动填充，不让用户再输入
                output.setObject("wu_code", wuCode);
                DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
                //获取当前工序信息时，用扫描的单位自动填充，不让用户再输入
                showInfo.setObject("wu_code", wuCode);
                // wu_name comes from the bs_wu row found above, not from the scan.
                showInfo.setObject("wu_name", dsWu.getString("wu_name"));
            }
            //没有查询出，需要新增一行
            else {
                dataRow = new DataRowImpl();
                dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
                dataRow.setString("input", wuCode);
                DataRow output = DataRowImpl.create();
                //获取当前工序信息时，用扫描的单位填充，不让用户再输入
                output.setString("wu_code", wuCode);
                dataRow.setObject("output", new Params(output));
                DataRow showInfo = DataRowImpl.create();
                //获取当前工序信息时，用扫描的单位填充，不让用户再输入
                showInfo.setString("wu_code", wuCode);
                showInfo.setString("wu_name", dsWu.getString("wu_name"));
                dataRow.setObject("show_info", new Params(showInfo));
                behaviorParam.add(dataRow);
            }
        }
        // Unlike the station checks, nothing here calls getWpWu. The returned row holds the
        // behavior params taken at entry.
        return result;
    }


}
