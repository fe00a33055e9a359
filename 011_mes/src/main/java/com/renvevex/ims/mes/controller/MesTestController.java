/*
 * Exposes a set of POST endpoints under mes/mesTest that pass the JSON request body, bound as
 * Params, to injected MES, BS and QC service beans and return whatever those services produce.
 * Most handlers forward the body unchanged, and a few run a check call followed by a save call on
 * the same input. The scan-check handlers instead build a new DataRow from five request fields
 * plus a fixed one-row behavior_param table. checkLb and sampleQc chain several service calls, and
 * each call's returned behavior_param becomes the next call's input. The controller holds no state
 * of its own beyond the injected services.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.wpclmanage.BsWpclApiService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesWholeLpnBorrowService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbMsService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesRegLpnForMoService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.common.service.mes.wpclmanage.MesWpclApiService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.qc.qcotherinspectmanage.QcOtherInspectCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mes/mesTest")
public class MesTestController extends BaseController{
    @Autowired private MesPostService mesPostService;
    @Autowired private MesMoLbMsService mesMoLbMsService;
    @Autowired private MesMoLbCommonService mesMoLbCommonService;
    @Autowired private MesPreTranService mesPreTranService;
    @Autowired private MesWholeLpnBorrowService mesWholeLpnBorrowService;
    @Autowired private MesUpperFeedCommonService mesUpperFeedCommonService;
    @Autowired private MesLpnOfflineService mesLpnOfflineService;
    @Autowired private MesBatQcWpScanService mesBatQcWpScanService;
    @Autowired private MesRegLpnForMoService mesRegLpnForMoService;
    /**
     * The MES-side WPCL API. Every scan-check handler except checkUser and checkMo calls it, and
     * it runs all steps of the checkLb and sampleQc chains.
     */
    @Autowired private MesWpclApiService mesWpclService;
    /**
     * The BS-side WPCL API. Only checkUser and checkMo call it, with the same DataRow shape the
     * MES-side checks receive.
     */
    @Autowired private BsWpclApiService bsWpclService;
    @Autowired private MesMtoolCommonService mesMtoolCommonService;
    @Autowired private QcOtherInspectCommonService qcOtherInspectCommonService;
    @Autowired private MesPostCommonService mesPostCommonService;
    @Autowired private MesBorrowCommonService mesBorrowCommonService;
    @Autowired private BsService bsService;
    /**
     * Validates and then stores the same Params. The void return gives the caller no result data,
     * so success is signalled only by the absence of an error.
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesPostOnLine", method = RequestMethod.POST)
    public void mesPostOnLine(
            @RequestBody Params params
    ) {
        // The check must run before the save. An exception thrown here ends the request before
        // saveMesPostOnLine is reached, so nothing is saved for input the check rejects.
        mesPostService.checkMesPostOnLine(params);
        mesPostService.saveMesPostOnLine(params);
    }
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesPostOffLineById", method = RequestMethod.POST)
    public void mesPostOffLineById(
            @RequestBody Params params
    ) {
        // Unlike the online path, this handler makes a single service call with no separate check
        // step in the controller.
        mesPostCommonService.mesPostOffLineById(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/splitLb", method = RequestMethod.POST)
    public void splitLb(@RequestBody final Params params) {
        // Same check-then-save order as mesPostOnLine: an exception from checkSplitLb prevents
        // saveSplitLb from running on the same params.
        mesMoLbMsService.checkSplitLb(params);
        mesMoLbMsService.saveSplitLb(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesCrtLbCodeByLbtypeCode", method = RequestMethod.POST)
    public List<String> mesCrtLbCodeByLbtypeCode(@RequestBody final Params params) {
       // The returned list is serialized as a JSON array, which is empty if the service returns an
       // empty list.
       return mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getTyMoFristBlTable", method = RequestMethod.POST)
    public DataTable getTyMoFristBlTable(@RequestBody final Params params) {
        // The service's DataTable is returned directly as the response body, with no reshaping in
        // the controller.
        return mesPreTranService.getTyMoFristBlTable(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesUpdateMoMpStatForBl", method = RequestMethod.POST)
    public void mesUpdateMoMpStatForBl(@RequestBody final Params params) {
        // This handler and mesUpdateMoMpStatForRtn target the same service bean and differ only in
        // the method they call. Both pass the body unchanged and return nothing.
        mesWholeLpnBorrowService.mesUpdateMoMpStatForBl(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesUpdateMoMpStatForRtn", method = RequestMethod.POST)
    public void mesUpdateMoMpStatForRtn(@RequestBody final Params params) {
        mesWholeLpnBorrowService.mesUpdateMoMpStatForRtn(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/mesGetMtrlIsShareInGrp", method = RequestMethod.POST)
    public DataRow mesGetMtrlIsShareInGrp(@RequestBody final Params params) {
        // The service returns a bare String. Wrapping it in a row under is_share gives the client
        // a JSON object instead of a plain string value.
        DataRow result = DataRowImpl.create();
        String isShare =  mesUpperFeedCommonService.mesGetMtrlIsShareInGrp(params);
        result.setString("is_share",isShare);
        return result;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/lpnOffline", method = RequestMethod.POST)
    public void lpnOffline(@RequestBody final Params params) {
        // One empty row is shared by both calls. Whatever checkLpnOffline writes into it is still
        // present when saveLpnOffline receives the same instance, so the two calls must stay in
        // this order and keep using the same row.
        DataRow row = DataRowImpl.create();
        mesLpnOfflineService.checkLpnOffline(params,row);
        mesLpnOfflineService.saveLpnOffline(params,row);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/partitionSdclLb",method=RequestMethod.POST)
    public DataRow partitionSdclLb(@RequestBody final Params params){
        // Returns the service's DataRow as-is. The controller adds no fields.
        return mesBatQcWpScanService.partitionSdclLb(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesClSplitLbCheck",method=RequestMethod.POST)
    public DataRow mesClSplitLbCheck(@RequestBody final Params params){
        // The check result is returned to the client. mesClSplitLbSave is a separate request and
        // does not reuse this row.
        return mesBatQcWpScanService.mesClSplitLbCheck(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesClSplitLbSave",method=RequestMethod.POST)
    public DataRow mesClSplitLbSave(@RequestBody final Params params){
        // After JSON binding, ds_mo_lb is a generic Map, so its values are whatever the JSON
        // produced. The row built next is what the save service actually reads.
        Map<String,Object> map = params.getObject("ds_mo_lb",Map.class);
        DataRow row = DataRowImpl.create();
        // addMap copies every key first. The three setObject calls after it then overwrite the
        // date keys, so the values from CurrencyMapUtils.getDate are the last ones written for
        // those keys.
        row.addMap(map);
        row.setObject("lbwp_pbdate",CurrencyMapUtils.getDate(map,"lbwp_pbdate"));
        row.setObject("lbwp_pedate",CurrencyMapUtils.getDate(map,"lbwp_pedate"));
        row.setObject("sd_cl_date",CurrencyMapUtils.getDate(map,"sd_cl_date"));
        // Replaces the Map under ds_mo_lb with the rebuilt DataRow. The service therefore finds a
        // DataRow under that key with the date fields already replaced.
        params.setObject("ds_mo_lb",row);
        return mesBatQcWpScanService.mesClSplitLbSave(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesRegLpnForMo",method=RequestMethod.POST)
    public DataRow mesRegLpnForMo(@RequestBody final Params params){
        return mesRegLpnForMoService.mesRegLpnForMo(params);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkUser", method=RequestMethod.POST)
    public DataRow checkUser(@RequestBody Params params) {
        // The five request fields are copied into a new DataRow. Four are read with getString,
        // while behavior_seq uses getObject and so keeps whatever type binding gave it. Any other
        // keys in the body are not passed on.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        // The behavior_param table always has exactly one row, whatever the request contains:
        // behavior_seq 1, input "admin", and nested output and show_info rows holding fixed
        // literal values. The seven scan checks that follow (checkMo through checkNgItem) build
        // the same table.
        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // The service receives only the constructed row p, never the original Params.
        return bsWpclService.checkUser(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkMo", method=RequestMethod.POST)
    public DataRow checkMo(@RequestBody Params params) {
        // The request mapping and the fixed behavior_param table match checkUser. Only the target
        // differs: bsWpclService.checkMo.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // Like checkUser, this goes to the BS-side service. All later scan checks go to
        // mesWpclService.
        return bsWpclService.checkMo(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkMoForCurrentWp", method=RequestMethod.POST)
    public DataRow checkMoForCurrentWp(@RequestBody Params params) {
        // Builds the same five-field row and one-row behavior_param table as the handlers above.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // This is the first handler to route the shared row shape to the MES-side service.
        return mesWpclService.checkMoForCurrentWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkMoForTfWp", method=RequestMethod.POST)
    public DataRow checkMoForTfWp(@RequestBody Params params) {
        // Same construction as checkMoForCurrentWp. The only difference is the service method
        // invoked below.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // Only the target method separates this handler from the other MO checks.
        return mesWpclService.checkMoForTfWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkMoForRpWp", method=RequestMethod.POST)
    public DataRow checkMoForRpWp(@RequestBody Params params) {
        // Same row construction as the other MO checks. The result comes straight from
        // checkMoForRpWp.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        return mesWpclService.checkMoForRpWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkWpForCurrentWp", method=RequestMethod.POST)
    public DataRow checkWpForCurrentWp(@RequestBody Params params) {
        // Same fixed row construction, this time ahead of a check that targets the current work
        // point rather than an MO.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // Returns the service's DataRow unchanged.
        return mesWpclService.checkWpForCurrentWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkWpForTfWp", method=RequestMethod.POST)
    public DataRow checkWpForTfWp(@RequestBody Params params) {
        // The row is built exactly as for checkWpForCurrentWp. The only difference is the service
        // method called below.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        return mesWpclService.checkWpForTfWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkWpForNgRpWp", method=RequestMethod.POST)
    public DataRow checkWpForNgRpWp(@RequestBody Params params) {
        // The endpoint path is checkWpForNgRpWp, but the service method called is checkWpForRpWp.
        // Renaming either one does not change the other.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // The method name in this call differs from the handler name. A search for
        // checkWpForNgRpWp will not find this service call.
        return mesWpclService.checkWpForRpWp(p);
    }

    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkNgItem", method=RequestMethod.POST)
    public DataRow checkNgItem(@RequestBody Params params) {
        // Same construction as the other scan checks, sent to checkNgItem.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        return mesWpclService.checkNgItem(p);
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value="/checkLb", method=RequestMethod.POST)
    public DataRow checkLb(@RequestBody Params params) {
        // The five request fields and the starting behavior_param table are built exactly as in
        // the single-call checks. The chain below modifies only behavior_param.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // Each step's returned behavior_param replaces p's behavior_param before the next call,
        // while the other five fields keep their request values. The order is checkLb, checkMoWp,
        // checkLbRc, checkWpTime, checkRpho, checkSampleQc, checkSdclLb, checkFirstQc and finally
        // wpSubmit. Reordering changes what each step receives.
        DataRow dataRow1 = mesWpclService.checkLb(p);
        p.setObject("behavior_param",dataRow1.getObject("behavior_param"));

        DataRow dataRow2 = mesWpclService.checkMoWp(p);
        p.setObject("behavior_param",dataRow2.getObject("behavior_param"));

        DataRow dataRow3 = mesWpclService.checkLbRc(p);
        p.setObject("behavior_param",dataRow3.getObject("behavior_param"));

        DataRow dataRow4 = mesWpclService.checkWpTime(p);
        p.setObject("behavior_param",dataRow4.getObject("behavior_param"));

        // Only behavior_param is taken from each intermediate row. Any other fields a step returns
        // are dropped and never reach later steps or the client.
        DataRow dataRow5 = mesWpclService.checkRpho(p);
        p.setObject("behavior_param",dataRow5.getObject("behavior_param"));

        DataRow dataRow6 = mesWpclService.checkSampleQc(p);
        p.setObject("behavior_param",dataRow6.getObject("behavior_param"));

        DataRow dataRow7 = mesWpclService.checkSdclLb(p);
        p.setObject("behavior_param",dataRow7.getObject("behavior_param"));

        DataRow dataRow8 = mesWpclService.checkFirstQc(p);
        p.setObject("behavior_param",dataRow8.getObject("behavior_param"));

        // Only wpSubmit's row is returned. An exception from any earlier step ends the request
        // before wpSubmit runs.
        DataRow dataRow9 = mesWpclService.wpSubmit(p);
        return dataRow9;
    }

    @IgnoreAuthorityCheck
    @RequestMapping(value="/sampleQc", method=RequestMethod.POST)
    public DataRow sampleQc(@RequestBody Params params) {
        // Starts from the same five-field row and fixed one-row table as checkLb.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("loc_code",params.getString("loc_code"));
        p.setObject("avalue",params.getString("avalue"));
        p.setObject("behavior_code",params.getString("behavior_code"));
        p.setObject("behavior_seq",params.getObject("behavior_seq"));

        DataTable dataTable = new DataTable();
        DataRow dataRow = DataRowImpl.create().setObject("behavior_seq",1).setObject("input","admin");
        dataRow.setObject("output",DataRowImpl.create().setObject("user_code","admin").setObject("phone","10086"));
        dataRow.setObject("show_info",DataRowImpl.create().setObject("user_code","admin").setObject("user_name","管理员").setObject("phone","10086"));
        dataTable.add((DataRowImpl) dataRow);
        p.setObject("behavior_param",dataTable);

        // A two-step chain: the behavior_param returned by sampleQc replaces the original table
        // before wrulePassQc runs. Only wrulePassQc's row reaches the client.
        DataRow dataRow1 = mesWpclService.sampleQc(p);
        p.setObject("behavior_param",dataRow1.getObject("behavior_param"));

        DataRow dataRow2 = mesWpclService.wrulePassQc(p);
        return dataRow2;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesMtoolOnLine", method=RequestMethod.POST)
    public void mesMtoolOnLine(@RequestBody Params params) {
        // Forwards the body unchanged. This endpoint and the two offline endpoints below all call
        // mesMtoolCommonService.
        mesMtoolCommonService.mesMtoolOnLine(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesMtoolOffLineById", method=RequestMethod.POST)
    public void mesMtoolOffLineById(@RequestBody Params params) {
        mesMtoolCommonService.mesMtoolOffLineById(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesMtoolOffLineByMo", method=RequestMethod.POST)
    public void mesMtoolOffLineByMo(@RequestBody Params params) {
        // Takes the same Params as the by-id variant and differs only in the service method
        // called.
        mesMtoolCommonService.mesMtoolOffLineByMo(params);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/insertMoLdQcData", method=RequestMethod.POST)
    public DataRow insertMoLdQcData(@RequestBody Params params) {
        // Copies six fields with getObject, so each keeps its bound type. Request keys outside
        // this list are not passed to the QC service.
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code",params.getObject("aorg_code"));
        p.setObject("amo_code",params.getObject("amo_code"));
        p.setObject("alpn_id",params.getObject("alpn_id"));
        p.setObject("amtrl_code",params.getObject("amtrl_code"));
        p.setObject("acl_rs",params.getObject("acl_rs"));
        p.setObject("alpn",params.getObject("alpn"));
        // dsmtrlchkitem is added only if the key exists and is non-empty and the bound DataTable
        // has rows. Otherwise p has no dsmtrlchkitem key at all, rather than an empty table.
        if (params.existsAndNotEmpty("dsmtrlchkitem")){
        DataTable dsmtrlchkitem = params.getObject("dsmtrlchkitem", DataTable.class);
        if (dsmtrlchkitem.isNotEmpty()){
         p.setObject("dsmtrlchkitem",dsmtrlchkitem);
        }
     }
       // The service receives only the rebuilt row p, and its result is returned directly.
       return qcOtherInspectCommonService.insertMoLdQcData(p);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/mesCheckJLQty", method=RequestMethod.POST)
    public void mesCheckJLQty(@RequestBody Params inParams) {
       // Passes the bound Params unchanged and returns nothing to the caller.
       mesBorrowCommonService.mesCheckJLQty(inParams);
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value="/bsCrtLbCode", method=RequestMethod.POST)
    public void bsCrtLbCode(@RequestBody Params params) {
        // The only call to bsService. The result of the code creation is not returned to the
        // caller.
        bsService.bsCrtLbCode(params);
    }
}
