/*
 * Exposes HTTP POST endpoints under bs/bsTest, each annotated to skip authentication and authority
 * checks, that call shared business services directly. They cover LPN generation and relation
 * checks, tool and spare-part life checks, production order dates and counts, SMT work plan
 * creation and queue refresh. Most endpoints pass the request body straight to one service and
 * return its result unchanged. A few reshape the input first: they pick the first row of nested
 * tables, convert raw maps to rows, or chain two service calls. The controller keeps no state
 * beyond its injected services.
 */
package com.renvevex.ims.bs.controller;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsQueueCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("bs/bsTest")
public class BsTestController extends BaseController {
    @Autowired
    private BsService bsService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsMoService bsMoService;

    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    @Autowired
    private BsQueueCommonService bsQueueCommonService;

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsExplainPointStr", method = RequestMethod.POST)
    public DataRow bsExplainPointStr(@RequestBody Params params) {
        return bsService.bsExplainPointStr(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetDiffSkuValue", method = RequestMethod.POST)
    public DataTable bsGetDiffSkuValue(@RequestBody Params params) {
        DataTable result = bsService.bsGetDiffSkuValue(params);
        return result;
    }

    /**
     * 获取LPN
     *
     * @param params
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetLpn", method = RequestMethod.POST)
    public DataRow bsGetLpn(@RequestBody Params params) {
        // Wraps the single LPN string from the QR-code service in a row under the key lpn, so the
        // endpoint returns an object rather than a bare string.
        DataRow result = DataRowImpl.create();
        String lpn = bsIdQrcodeService.getLpn(params);
        result.setString("lpn", lpn);
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckPackAndLpnRelation", method = RequestMethod.POST)
    public void bsCheckPackAndLpnRelation(@RequestBody Params params) {
        // The first key with a value wins, in the order seq_lpn, child_ext_lpn, mtrl_code. A body
        // holding both seq_lpn and mtrl_code runs only the seq_lpn check. The endpoint returns no
        // body, so the chosen check's result is not passed back.
        if (params.existsAndNotEmpty("seq_lpn")) {
            bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(params);
        } else if (params.existsAndNotEmpty("child_ext_lpn")) {
            bsLpnCommonService.checkPackAndChildExtLpnRelation(params);
        } else if (params.existsAndNotEmpty("mtrl_code")) {
            bsLpnCommonService.checkPackAndMtrlRelation(params);
        } else {
            // Reached only when none of the three keys has a value; the three names are handed to
            // the shared parameter checker with the flag 3L.
            checkHelper.checkParams(params, new String[]{"seq_lpn", "child_ext_lpn", "mtrl_code"}, 3L);
        }
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckMtoolTimesAndDays", method = RequestMethod.POST)
    public DataRow bsCheckMtoolTimesAndDays(@RequestBody Params params) {
        // Builds a new row instead of forwarding params. dsmtool and dsmmd arrive as tables, and
        // only their first rows are passed on, so any later rows are ignored.
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", params.getObject("aorg_code"));
        p.setObject("dsmtool", params.getObject("dsmtool", DataTable.class).get(0));
        p.setObject("dsmmd", params.getObject("dsmmd", DataTable.class).get(0));
        p.setObject("ammd_type", params.getObject("ammd_type"));
        DataRow result = bsService.bsCheckMtoolTimesAndDays(p);
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckSpareTimesAndDays", method = RequestMethod.POST)
    public DataRow bsCheckSpareTimesAndDays(@RequestBody Params params) {
        // Same reshaping as the tool check: takes the first rows of dsspare and dssmd and passes
        // aorg_code and asmd_type through.
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", params.getObject("aorg_code"));
        p.setObject("dsspare", params.getObject("dsspare", DataTable.class).get(0));
        p.setObject("dssmd", params.getObject("dssmd", DataTable.class).get(0));
        p.setObject("asmd_type", params.getObject("asmd_type"));
        DataRow result = bsService.bsCheckSpareTimesAndDays(p);
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetSpareDataRow", method = RequestMethod.POST)
    public DataRow bsGetSpareDataRow(@RequestBody Params params) {
        DataRow result = bsService.bsGetSpareDataRow(params);
        return result;
    }


    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetPcbCanUseTag", method = RequestMethod.POST)
    public DataRow bsGetPcbCanUseTag(@RequestBody Params params) {
        DataRow result = bsService.bsGetPcbCanUseTag(params);
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetAuxCanUseTag", method = RequestMethod.POST)
    public DataRow bsGetAuxCanUseTag(@RequestBody Params params) {
        DataRow result = bsService.bsGetAuxCanUseTag(params);
        return result;
    }

    /**
     * 根据客户的OBJ获取claldataSet
     *
     * @param row
     * @return
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsGetObjCalDataSet", method = RequestMethod.POST)
    public DataTable bsGetObjCalDataSet(@RequestBody final Params row) {
        DataTable dataTable = bsService.bsGetObjCalDataSet(row);
        return dataTable;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCheckChangeTpForMo", method = RequestMethod.POST)
    public void bsCheckChangeTpForMo(@RequestBody final Params row) {
        // Checking and saving the change are separate endpoints, and neither returns a body.
        bsMoService.bsCheckChangeTpForMoFor(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsSaveChangeTpForMo", method = RequestMethod.POST)
    public void bsSaveChangeTpForMo(@RequestBody final Params row) {
        bsMoService.bsSaveChangeTpForMoFor(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/crtMoWpProg", method = RequestMethod.POST)
    public void crtMoWpProg(@RequestBody final Params row) {
        bsService.crtMoWpProg(row);
    }

    /**
     * 根据计划更新工单日期
     *
     * @param row
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/refreshPlanDateForPl", method = RequestMethod.POST)
    public DataRow refreshPlanDateForPl(@RequestBody final Params row) {
        return bsPlSchedMoService.refreshPlanDateForPl(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPeDateForMo", method = RequestMethod.POST)
    public DataRow getPeDateForMo(@RequestBody final Params row) {
        return bsService.getPeDateForMo(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMoMtoolTn", method = RequestMethod.POST)
    public DataRow getMoMtoolTn(@RequestBody final Params row) {
        return bsService.getMoMtoolTn(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMoPostTn", method = RequestMethod.POST)
    public DataRow getMoPostTn(@RequestBody final Params row) {
        return bsService.getMoPostTn(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMoMtrlLocForMes", method = RequestMethod.POST)
    public DataRow getMoMtrlLocForMesMethod(@RequestBody final Params row) {
        return bsService.getMoMtrlLocForMesMethod(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPbDateForPlOrPt", method = RequestMethod.POST)
    public DataRow getPbDateFoPlOrPt(@RequestBody final Params row) {
        return bsService.getPbDateFoPlOrPt(row);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsCrtWplanMnForSmt", method = RequestMethod.POST)
    public DataRow bsCrtWplanMnForSmt(@RequestBody final Params param) {
        // All four tables start empty, so the result always carries all four keys. The side tables
        // stay empty unless the BOM-side step runs.
        DataRow result = new DataRowImpl();
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        DataTable tmpSideMn = new DataTable();
        DataTable tmpSideOpts = new DataTable();
        // The regroup result replaces the empty tmp_mn and tmp_opts tables, so those two keys hold
        // whatever the service returned.
        DataRow regroupWplanResult = bsService.regroupWplanForSmt(param);
        tmpMn = regroupWplanResult.getObject("tmp_mn", DataTable.class);
        tmpOpts = regroupWplanResult.getObject("tmp_opts", DataTable.class);
        // 1-单面 2-双面贴才需要判断程序
        if (1 == param.getInt("bom_side") || 2 == param.getInt("bom_side")) {
            // Sets fp_qty to zero on every options row before the table is handed on. tmpOpts is
            // the same object that is later put in the result, so the returned tmp_opts also shows
            // fp_qty as 0.
            tmpOpts.stream().forEach(row -> row.setNumeric("fp_qty", BigDecimal.ZERO));
            param.setObject("bs_wplan_mn_mtrl", tmpMn);
            param.setObject("bs_wplan_mn_opts", tmpOpts);
            // createBomSideWplan receives the regrouped tables through param under
            // bs_wplan_mn_mtrl and bs_wplan_mn_opts, so both are set just before this call.
            DataRow bomSideWplanResult = bsService.createBomSideWplan(param);
            tmpSideMn = bomSideWplanResult.getObject("tmp_side_mn", DataTable.class);
            tmpSideOpts = bomSideWplanResult.getObject("tmp_side_opts", DataTable.class);
        }
        // For any other bom_side, such as 0, only the regroup output is filled, and tmp_side_mn
        // and tmp_side_opts go back as empty tables.
        result.setObject("tmp_mn", tmpMn);
        result.setObject("tmp_opts", tmpOpts);
        result.setObject("tmp_side_mn", tmpSideMn);
        result.setObject("tmp_side_opts", tmpSideOpts);
        return result;
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/bsRefreshQueue", method = RequestMethod.POST)
    public DataRow bsRefreshQueue(@RequestBody final Params inParams) {
        // The JSON body arrives as a list of plain maps. Each map is copied into a new DataRow in
        // the same order, and the list in params is replaced, so the queue service receives rows;
        // for example, two maps become two rows.
        List<Map> dsChanges = (List<Map>) inParams.getObject("ds_change",List.class);

        List<DataRow> newDsChange = new ArrayList<>();
        for(Map dsChange : dsChanges) {
            newDsChange.add(DataRowImpl.create().addMap(dsChange));
        }
        inParams.setObject("ds_change",newDsChange);
        return bsQueueCommonService.bsRefreshQueue(inParams);
    }
}
