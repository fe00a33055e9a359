/*
 * Exposes POST-only HTTP endpoints under wms/wmsMoMpManage. Each binds the request body to a
 * Params object and passes it to one of the injected services. It returns that service's DataRow
 * or DataTable as the response body. Routes are grouped by a mode path segment such as
 * pdaMoMpForSmtFirst or pdaAuxRcv; within a group, a plain suffix goes to the ByLpn service and a
 * suffix ending in ByMtrl goes to the ByMtrl service. The save routes create a new DataRow per
 * request and hand it to the service as a second argument. The controller holds only service
 * references and enforces no call order, so any sequence of lookups before a save is left to the
 * caller and the services.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAuxRcvByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAuxRcvByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAuxSupplyByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaAuxSupplyByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForNotImsByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForNotImsByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForReturnBackByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForReturnBackByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForSmtDiffByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForSmtDiffByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForSmtFirstByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForSmtLowWarnByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForSmtWholeByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForTrialProduceByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForTrialProduceByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalDiffByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalDiffByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalFirstByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalFirstByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalLowWarnByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalLowWarnByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalWholeByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMoMpForUniversalWholeByMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("wms/wmsMoMpManage")
public class WmsMoMpManageController {
/*===========================================公用部分==================================================*/

	//获取后台参数（根据动作获取后排程类型）
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/selectSeqLpnSplitModel", method={RequestMethod.POST})
	public DataTable selectSeqLpnSplitModel(@RequestBody final Params params) {
		// The six handlers in this shared block are the only ones in the class with
		// @IgnoreAuthorityCheck, so any processing keyed to that annotation treats them
		// differently from every route below. Although the block is shared, this call goes to the
		// SmtFirst by-Lpn service. It returns a DataTable, a multi-row result, where most routes
		// here return a single DataRow.
		return wmsPdaMoMpForSmtFirstByLpnVoService.selectSeqLpnSplitModel(params);
	}
	
	//获取上料扫描首料的排序拆帐模式
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/getBsLocalPrmForSeqLpnSplitModel", method={RequestMethod.POST})
	public DataRow getBsLocalPrmForSeqLpnSplitModel(@RequestBody final Params params) {
		// This read and the save handler below use the same service bean, so a value saved through
		// one path is read back through the same service.
		return wmsPdaMoMpForSmtFirstByLpnVoService.getBsLocalPrmForSeqLpnSplitModel(params);
	}

	//保存上料扫描首料的排序拆帐模式
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/saveBsLocalPrmForSeqLpnSplitModel", method={RequestMethod.POST})
	public DataRow saveBsLocalPrmForSeqLpnSplitModel(@RequestBody final Params params) {
		// Unlike the save routes in the mode sections, this save passes only params and creates no
		// DataRow beforehand, so the service alone builds the returned row.
		return wmsPdaMoMpForSmtFirstByLpnVoService.saveBsLocalPrmForSeqLpnSplitModel(params);
	}

    //获取分贴上料后分贴程式
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectSubCode", method={RequestMethod.POST})
    public DataTable selectSubCode(@RequestBody final Params params) {
        // This is the second shared route that returns a DataTable. It is also served by the
        // SmtFirst by-Lpn service, so changing that service's selectSubCode signature breaks this
        // endpoint.
        return wmsPdaMoMpForSmtFirstByLpnVoService.selectSubCode(params);
    }

	//获取首料写号后生产订单及子订单初始数量
	@IgnoreAuthorityCheck
	@RequestMapping(value = "/getMoGrpMoDt", method={RequestMethod.POST})
	public DataRow getMoGrpMoDt(@RequestBody final Params params) {
		// This is the only shared route that is not served by the SmtFirst by-Lpn service. It
		// delegates to the NotIms by-Lpn service, the same bean that backs the /pdaMoMpForNotIms
		// routes without the ByMtrl suffix.
		return wmsPdaMoMpForNotImsByLpnVoService.getMoGrpMoDt(params);
	}

    //获取上料扫描首料的作业流程
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/inductShelf/getInductShelfProcess", method={RequestMethod.POST})
    public DataRow getInductShelfProcess(@RequestBody final Params params) {
        // The path adds a nested segment, so the full URL is
        // wms/wmsMoMpManage/inductShelf/getInductShelfProcess rather than a single-segment route
        // like its neighbours.
        return wmsPdaMoMpForSmtFirstByLpnVoService.getInductShelfProcess(params);
    }
/*===========================================SMT低量补充==================================================*/
	/*
	 * 根据托盘代码保存SMT低量补充上料
	 */
	@RequestMapping(value = "/pdaMoMpForSmtLowWarn/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForSmtLowWarnByLpn(@RequestBody final Params params) {
        // A new row is created on every call rather than kept in a field, so concurrent saves
        // never share it. The controller returns the service's return value, not this local, so
        // the response is whatever object the service hands back.
        DataRow result = DataRowImpl.create();
		// The SmtLowWarn group maps only by-Lpn routes, all five to this one service. The mapping
		// sends POST wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/saveByLpn here.
		return wmsPdaMoMpForSmtLowWarnByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取SMT低量补充待上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtLowWarn/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtLowWarnMtrlDtByLpn(@RequestBody final Params params) {
		// The URL comes from the path string, not the Java method name. Renaming
		// getMoMpForSmtLowWarnMtrlDtByLpn leaves clients unaffected, but editing "/getMpMnMtrlDt"
		// breaks them.
		return wmsPdaMoMpForSmtLowWarnByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取SMT低量补充可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForSmtLowWarn/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtLowWarnLpnStockDtByLpn(@RequestBody final Params params) {
		// The body reaches the service unchecked. Any validation of required keys or of empty
		// values happens there, not in this controller.
		return wmsPdaMoMpForSmtLowWarnByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码SMT低量补充推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtLowWarn/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtLowWarnRecommendDt(@RequestBody final Params params) {
		// The recommendation lookup is independent of the save above. Nothing here requires it to
		// be called first or caches its result between requests.
		return wmsPdaMoMpForSmtLowWarnByLpnVoService.getRecommendDt(params);
	}
	
	/*
	 * SMT低量补充获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForSmtLowWarn/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForSmtLowWarnMpInfos(@RequestBody final Params params) {
		// This is the last SmtLowWarn route. Every route in the group shares the prefix
		// wms/wmsMoMpManage/pdaMoMpForSmtLowWarn and only the final segment selects the service
		// method.
		return wmsPdaMoMpForSmtLowWarnByLpnVoService.getMpInfos(params);
	}
/*===========================================SMT首料==================================================*/
	/*
	 * 根据托盘代码保存SMT首料上料
	 */
	@RequestMapping(value = "/pdaMoMpForSmtFirst/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForSmtFirstByLpn(@RequestBody final Params params) {
        // As in the other save handlers, a new result row is created per request before
        // delegating, and the service's return value becomes the response.
        DataRow result = DataRowImpl.create();
		// The SmtFirst by-Lpn service backs both this section and five of the shared routes above,
		// so its save changes affect routes beyond this group.
		return wmsPdaMoMpForSmtFirstByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取SMT首料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtFirst/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtFirstMtrlDtByLpn(@RequestBody final Params params) {
		// Served at wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpMnMtrlDt. Its service method name
		// matches the final path segment, as it does throughout the class.
		return wmsPdaMoMpForSmtFirstByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取SMT首料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForSmtFirst/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtFirstLpnStockDtByLpn(@RequestBody final Params params) {
		// Each handler is annotated POST only, so these routes are mapped for no other HTTP
		// method.
		return wmsPdaMoMpForSmtFirstByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码SMT首料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtFirst/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtFirstRecommendDt(@RequestBody final Params params) {
		// The params object is passed by reference. Any change the service makes to it stays
		// within this request, because Spring binds a new Params for each call.
		return wmsPdaMoMpForSmtFirstByLpnVoService.getRecommendDt(params);
	}

	/*
	 * SMT首料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForSmtFirst/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForSmtFirstMpInfos(@RequestBody final Params params) {
		// This closes the SmtFirst group, which like SmtLowWarn and SmtWhole has by-Lpn routes
		// only.
		return wmsPdaMoMpForSmtFirstByLpnVoService.getMpInfos(params);
	}
/*===========================================SMT整料==================================================*/
	/*
	 * 根据托盘代码保存SMT整料上料
	 */
	@RequestMapping(value = "/pdaMoMpForSmtWhole/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForSmtWholeByLpn(@RequestBody final Params params) {
        // This is the SmtWhole save; the result row is created here and handed over.
        DataRow result = DataRowImpl.create();
		// Delegates to the SmtWhole by-Lpn service, which serves only the five pdaMoMpForSmtWhole
		// routes.
		return wmsPdaMoMpForSmtWholeByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取SMT整料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtWhole/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtWholeMtrlDtByLpn(@RequestBody final Params params) {
		// Path segment and service method share the name getMpMnMtrlDt, so the mapping stays
		// one-to-one within the group.
		return wmsPdaMoMpForSmtWholeByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取SMT整料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForSmtWhole/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtWholeLpnStockDtByLpn(@RequestBody final Params params) {
		// This is the stock lookup for SmtWhole, served at
		// wms/wmsMoMpManage/pdaMoMpForSmtWhole/getMpLpnStockDt.
		return wmsPdaMoMpForSmtWholeByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码SMT整料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtWhole/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtWholeRecommendDt(@RequestBody final Params params) {
		// Recommendation route for SmtWhole; it returns whatever DataRow the service produces, and
		// the controller adds nothing.
		return wmsPdaMoMpForSmtWholeByLpnVoService.getRecommendDt(params);
	}
	/*
	 * SMT整料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForSmtWhole/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForSmtWholeMpInfos(@RequestBody final Params params) {
		// Info lookup for SmtWhole. It is the last route in this group.
		return wmsPdaMoMpForSmtWholeByLpnVoService.getMpInfos(params);
	}
/*===========================================SMT补料==================================================*/
	/*
	 * 根据托盘代码保存SMT补料上料
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForSmtDiffByLpn(@RequestBody final Params params) {
        // The SmtDiff section is the first to map both variants. The routes without the suffix go
        // to the by-Lpn service and the routes ending in ByMtrl go to the by-Mtrl service.
        DataRow result = DataRowImpl.create();
		// The by-Lpn save is named saveByLpn on the service. The by-Mtrl save below calls
		// saveByMtrl, so the two services expose different save names.
		return wmsPdaMoMpForSmtDiffByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取SMT补料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffMtrlDtByLpn(@RequestBody final Params params) {
		// Uses the by-Lpn service; compare the getMpMnMtrlDtByMtrl route below, which calls the
		// same-named method on the by-Mtrl service.
		return wmsPdaMoMpForSmtDiffByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取SMT补料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the by-Lpn variant of SmtDiff.
		return wmsPdaMoMpForSmtDiffByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码SMT补料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffRecommendDt(@RequestBody final Params params) {
		// Recommendation route for the SmtDiff by-Lpn variant.
		return wmsPdaMoMpForSmtDiffByLpnVoService.getRecommendDt(params);
	}

	/*
	 * SMT补料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffMpInfos(@RequestBody final Params params) {
		// This info lookup through the by-Lpn service ends the SmtDiff routes without the suffix.
		return wmsPdaMoMpForSmtDiffByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存SMT补料上料
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForSmtDiffByMtrl(@RequestBody final Params params) {
        // A new result row is created for the by-Mtrl save, following the same pattern as the
        // by-Lpn saves.
        DataRow result = DataRowImpl.create();
		// The URL suffix saveByMtrl selects the by-Mtrl service. A client posting to saveByLpn
		// instead reaches a different service with a different save method.
		return wmsPdaMoMpForSmtDiffByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取SMT补料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffMtrlDtByMtrl(@RequestBody final Params params) {
		// The path gains the ByMtrl suffix, but the service method keeps the plain name
		// getMpMnMtrlDt. The variant is chosen by the bean, not by the method name.
		return wmsPdaMoMpForSmtDiffByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取SMT补料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffLpnStockDtByMtrl(@RequestBody final Params params) {
		// Stock lookup through the SmtDiff by-Mtrl service.
		return wmsPdaMoMpForSmtDiffByMtrlVoService.getMpLpnStockDt(params);
	}

	/*
	 * SMT补料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForSmtDiff/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForSmtDiffMpInfosByMtrl(@RequestBody final Params params) {
		// This is the last SmtDiff route, served at
		// wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpInfosByMtrl.
		return wmsPdaMoMpForSmtDiffByMtrlVoService.getMpInfos(params);
	}
	
/*===========================================通用机首料==================================================*/
	/*
	 * 根据托盘代码保存通用机首料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalFirstByLpn(@RequestBody final Params params) {
        // This starts the UniversalFirst group, which maps five by-Lpn and five by-Mtrl routes,
        // each to its own service.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for UniversalFirst, delegating with the new result row.
		return wmsPdaMoMpForUniversalFirstByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取通用机首料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the UniversalFirst by-Lpn service.
		return wmsPdaMoMpForUniversalFirstByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取通用机首料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the UniversalFirst by-Lpn service.
		return wmsPdaMoMpForUniversalFirstByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码通用机首料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the UniversalFirst by-Lpn service.
		return wmsPdaMoMpForUniversalFirstByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 通用机首料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstMpInfos(@RequestBody final Params params) {
		// Info lookup; this ends the UniversalFirst routes without the suffix.
		return wmsPdaMoMpForUniversalFirstByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存通用机首料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalFirstByMtrl(@RequestBody final Params params) {
        // The result row for the UniversalFirst by-Mtrl save is created here.
        DataRow result = DataRowImpl.create();
		// Routed by the saveByMtrl suffix to the UniversalFirst by-Mtrl service.
		return wmsPdaMoMpForUniversalFirstByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取通用机首料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstMtrlDtByMtrl(@RequestBody final Params params) {
		// The by-Mtrl pending-list route; the service method keeps the plain name.
		return wmsPdaMoMpForUniversalFirstByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取通用机首料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for UniversalFirst.
		return wmsPdaMoMpForUniversalFirstByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次通用机首料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup, served at
		// wms/wmsMoMpManage/pdaMoMpForUniversalFirst/getRecommendDtByMtrl.
		return wmsPdaMoMpForUniversalFirstByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 通用机首料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalFirst/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalFirstMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup closes the UniversalFirst group.
		return wmsPdaMoMpForUniversalFirstByMtrlVoService.getMpInfos(params);
	}
/*===========================================通用机整料==================================================*/
	/*
	 * 根据托盘代码保存通用机整料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalWholeByLpn(@RequestBody final Params params) {
        // This starts the UniversalWhole group, which has the same ten-route layout as
        // UniversalFirst.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for UniversalWhole, delegating with the new result row.
		return wmsPdaMoMpForUniversalWholeByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取通用机整料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the UniversalWhole by-Lpn service.
		return wmsPdaMoMpForUniversalWholeByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取通用机整料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the UniversalWhole by-Lpn service.
		return wmsPdaMoMpForUniversalWholeByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码通用机整料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the UniversalWhole by-Lpn service.
		return wmsPdaMoMpForUniversalWholeByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 通用机整料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeMpInfos(@RequestBody final Params params) {
		// Info lookup through the UniversalWhole by-Lpn service.
		return wmsPdaMoMpForUniversalWholeByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存通用机整料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalWholeByMtrl(@RequestBody final Params params) {
        // The result row for the UniversalWhole by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the UniversalWhole by-Mtrl service.
		return wmsPdaMoMpForUniversalWholeByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取通用机整料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for UniversalWhole.
		return wmsPdaMoMpForUniversalWholeByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取通用机整料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for UniversalWhole.
		return wmsPdaMoMpForUniversalWholeByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次通用机整料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for UniversalWhole.
		return wmsPdaMoMpForUniversalWholeByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 通用机整料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalWhole/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalWholeMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup ends the UniversalWhole group.
		return wmsPdaMoMpForUniversalWholeByMtrlVoService.getMpInfos(params);
	}
/*===========================================通用机补料==================================================*/
	/*
	 * 根据托盘代码保存通用机补料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalDiffByLpn(@RequestBody final Params params) {
        // This starts the UniversalDiff group, again with five by-Lpn and five by-Mtrl routes.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for UniversalDiff, delegating with the new result row.
		return wmsPdaMoMpForUniversalDiffByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取通用机补料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the UniversalDiff by-Lpn service.
		return wmsPdaMoMpForUniversalDiffByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取通用机补料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the UniversalDiff by-Lpn service.
		return wmsPdaMoMpForUniversalDiffByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码通用机补料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the UniversalDiff by-Lpn service.
		return wmsPdaMoMpForUniversalDiffByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 通用机补料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffMpInfos(@RequestBody final Params params) {
		// Info lookup through the UniversalDiff by-Lpn service.
		return wmsPdaMoMpForUniversalDiffByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存通用机补料上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalDiffByMtrl(@RequestBody final Params params) {
        // The result row for the UniversalDiff by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the UniversalDiff by-Mtrl service.
		return wmsPdaMoMpForUniversalDiffByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取通用机补料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for UniversalDiff.
		return wmsPdaMoMpForUniversalDiffByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取通用机补料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for UniversalDiff.
		return wmsPdaMoMpForUniversalDiffByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次通用机补料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for UniversalDiff.
		return wmsPdaMoMpForUniversalDiffByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 通用机补料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalDiff/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalDiffMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup closes the UniversalDiff group.
		return wmsPdaMoMpForUniversalDiffByMtrlVoService.getMpInfos(params);
	}
/*===========================================通用机低量补充==================================================*/

	/*
	 * 根据托盘代码保存通用机低量补充上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalLowWarnByLpn(@RequestBody final Params params) {
        // This starts the UniversalLowWarn group with the same ten-route layout.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for UniversalLowWarn, delegating with the new result row.
		return wmsPdaMoMpForUniversalLowWarnByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取通用机低量补充待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the UniversalLowWarn by-Lpn service.
		return wmsPdaMoMpForUniversalLowWarnByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取通用机低量补充可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the UniversalLowWarn by-Lpn service.
		return wmsPdaMoMpForUniversalLowWarnByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码通用机低量补充推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the UniversalLowWarn by-Lpn service.
		return wmsPdaMoMpForUniversalLowWarnByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 通用机低量补充获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnMpInfos(@RequestBody final Params params) {
		// Info lookup through the UniversalLowWarn by-Lpn service.
		return wmsPdaMoMpForUniversalLowWarnByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存通用机低量补充上料
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForUniversalLowWarntByMtrl(@RequestBody final Params params) {
        // The Java method name is spelled saveMoMpForUniversalLowWarntByMtrl. Clients see only the
        // path "/pdaMoMpForUniversalLowWarn/saveByMtrl", so the URL is unaffected by the Java
        // name.
        DataRow result = DataRowImpl.create();
		// The by-Mtrl save goes to the UniversalLowWarn by-Mtrl service.
		return wmsPdaMoMpForUniversalLowWarnByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取通用机低量补充待上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for UniversalLowWarn.
		return wmsPdaMoMpForUniversalLowWarnByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取通用机低量补充可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for UniversalLowWarn.
		return wmsPdaMoMpForUniversalLowWarnByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次通用机低量补充推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for UniversalLowWarn.
		return wmsPdaMoMpForUniversalLowWarnByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 通用机低量补充获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForUniversalLowWarn/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForUniversalLowWarnMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup ends the UniversalLowWarn group.
		return wmsPdaMoMpForUniversalLowWarnByMtrlVoService.getMpInfos(params);
	}

/*===========================================非IMS上料==================================================*/
	/*
	 * 根据托盘代码保存非IMS上料
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForNotImsByLpn(@RequestBody final Params params) {
        // The NotIms group uses the same ten-route layout. Its by-Lpn service also answers the
        // shared getMoGrpMoDt route.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for NotIms, passing the new result row.
		return wmsPdaMoMpForNotImsByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取非IMS待上架
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the NotIms by-Lpn service.
		return wmsPdaMoMpForNotImsByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取非IMS可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the NotIms by-Lpn service.
		return wmsPdaMoMpForNotImsByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码非IMS推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the NotIms by-Lpn service.
		return wmsPdaMoMpForNotImsByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 非IMS获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsMpInfos(@RequestBody final Params params) {
		// Info lookup through the NotIms by-Lpn service.
		return wmsPdaMoMpForNotImsByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存非IMS上料
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForNotImsByMtrl(@RequestBody final Params params) {
        // The result row for the NotIms by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the NotIms by-Mtrl service.
		return wmsPdaMoMpForNotImsByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取非IMS待上架
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for NotIms.
		return wmsPdaMoMpForNotImsByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取非IMS可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for NotIms.
		return wmsPdaMoMpForNotImsByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次非IMS推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for NotIms.
		return wmsPdaMoMpForNotImsByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 非IMS获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForNotIms/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForNotImsMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup closes the NotIms group.
		return wmsPdaMoMpForNotImsByMtrlVoService.getMpInfos(params);
	}
/*===========================================退料回上料==================================================*/
	/*
	 * 根据托盘代码保存退料回上料
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForReturnBackByLpn(@RequestBody final Params params) {
        // This starts the ReturnBack group, mapped at wms/wmsMoMpManage/pdaMoMpForReturnBack with
        // both variants.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for ReturnBack, passing the new result row.
		return wmsPdaMoMpForReturnBackByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取退料回上料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the ReturnBack by-Lpn service.
		return wmsPdaMoMpForReturnBackByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取退料回上料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the ReturnBack by-Lpn service.
		return wmsPdaMoMpForReturnBackByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码退料回上料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the ReturnBack by-Lpn service.
		return wmsPdaMoMpForReturnBackByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 退料回上料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackMpInfos(@RequestBody final Params params) {
		// Info lookup through the ReturnBack by-Lpn service.
		return wmsPdaMoMpForReturnBackByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存退料回上料
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForReturnBackByMtrl(@RequestBody final Params params) {
        // The result row for the ReturnBack by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the ReturnBack by-Mtrl service.
		return wmsPdaMoMpForReturnBackByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取退料回上料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for ReturnBack.
		return wmsPdaMoMpForReturnBackByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取退料回上料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for ReturnBack.
		return wmsPdaMoMpForReturnBackByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次退料回上料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for ReturnBack.
		return wmsPdaMoMpForReturnBackByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 退料回上料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForReturnBack/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForReturnBackMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup ends the ReturnBack group.
		return wmsPdaMoMpForReturnBackByMtrlVoService.getMpInfos(params);
	}
/*===========================================试产加急上料==================================================*/
	/*
	 * 根据托盘代码保存试产加急上料
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/saveByLpn", method={RequestMethod.POST})
	public DataRow saveMoMpForTrialProduceByLpn(@RequestBody final Params params) {
        // This starts the TrialProduce group, which keeps the same ten-route split between its two
        // services.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for TrialProduce, passing the new result row.
		return wmsPdaMoMpForTrialProduceByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取试产加急上料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the TrialProduce by-Lpn service.
		return wmsPdaMoMpForTrialProduceByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取试产加急上料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the TrialProduce by-Lpn service.
		return wmsPdaMoMpForTrialProduceByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码试产加急上料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getRecommendDt", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceRecommendDt(@RequestBody final Params params) {
		// Recommendation lookup through the TrialProduce by-Lpn service.
		return wmsPdaMoMpForTrialProduceByLpnVoService.getRecommendDt(params);
	}

	/*
	 * 试产加急上料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpInfos", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceMpInfos(@RequestBody final Params params) {
		// Info lookup through the TrialProduce by-Lpn service.
		return wmsPdaMoMpForTrialProduceByLpnVoService.getMpInfos(params);
	}
	
	/*
	 * 根据批次保存试产加急上料
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveMoMpForTrialProduceByMtrl(@RequestBody final Params params) {
        // The result row for the TrialProduce by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the TrialProduce by-Mtrl service.
		return wmsPdaMoMpForTrialProduceByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取试产加急上料待上架
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for TrialProduce.
		return wmsPdaMoMpForTrialProduceByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取试产加急上料可用库存
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for TrialProduce.
		return wmsPdaMoMpForTrialProduceByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次试产加急上料推荐上架
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceRecommendDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl recommendation lookup for TrialProduce.
		return wmsPdaMoMpForTrialProduceByMtrlVoService.getRecommendDt(params);
	}

	/*
	 * 试产加急上料获取产线对应ecn
	 */
	@RequestMapping(value = "/pdaMoMpForTrialProduce/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getMoMpForTrialProduceMpInfosByMtrl(@RequestBody final Params params) {
		// The by-Mtrl info lookup closes the TrialProduce group.
		return wmsPdaMoMpForTrialProduceByMtrlVoService.getMpInfos(params);
	}
/*===========================================辅料接收上料==================================================*/
	/*
	 * 根据托盘代码保存辅料接收上料
	 */
	@RequestMapping(value = "/pdaAuxRcv/saveByLpn", method={RequestMethod.POST})
	public DataRow saveAuxRcvByLpn(@RequestBody final Params params) {
        // The AuxRcv group uses the path segment pdaAuxRcv and services without the MoMp prefix.
        // Its by-Lpn side has six routes instead of five.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for AuxRcv, passing the new result row.
		return wmsPdaAuxRcvByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取辅料接收上料待上架
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getAuxRcvMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the AuxRcv by-Lpn service.
		return wmsPdaAuxRcvByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取辅料接收上料可用库存
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getAuxRcvLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the AuxRcv by-Lpn service.
		return wmsPdaAuxRcvByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码辅料接收上料辅料信息
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpInfos", method={RequestMethod.POST})
	public DataRow getAuxRcvMpInfosByLpn(@RequestBody final Params params) {
		// In this group the info route comes before the recommendation route. The order in the
		// source has no effect on mapping.
		return wmsPdaAuxRcvByLpnVoService.getMpInfos(params);
	}

	/*
	 * 辅料接收上料获取推荐上架
	 */
	@RequestMapping(value = "/pdaAuxRcv/getRecommendDt", method={RequestMethod.POST})
	public DataRow getAuxRcvRecommendDtByLpn(@RequestBody final Params params) {
		// Recommendation lookup through the AuxRcv by-Lpn service.
		return wmsPdaAuxRcvByLpnVoService.getRecommendDt(params);
	}
	
	/*
	 * 根据托盘代码辅料接收上料扫描辅料托盘
	 */
	@RequestMapping(value = "/pdaAuxRcv/scanLpnFindAux", method={RequestMethod.POST})
	public DataRow scanAuxRcvLpnFindAux(@RequestBody final Params params) {
		// The scanLpnFindAux route is the sixth by-Lpn route. It appears only in the two Aux
		// groups and only on their by-Lpn services.
		return wmsPdaAuxRcvByLpnVoService.scanLpnFindAux(params);
	}
	
	/*
	 * 根据批次保存辅料接收上料
	 */
	@RequestMapping(value = "/pdaAuxRcv/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveAuxRcvByMtrl(@RequestBody final Params params) {
        // The result row for the AuxRcv by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the AuxRcv by-Mtrl service.
		return wmsPdaAuxRcvByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取辅料接收上料待上架
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxRcvMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for AuxRcv.
		return wmsPdaAuxRcvByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取辅料接收上料可用库存
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxRcvLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for AuxRcv.
		return wmsPdaAuxRcvByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次辅料接收上料辅料信息
	 */
	@RequestMapping(value = "/pdaAuxRcv/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getAuxRcvMpInfosByMtrl(@RequestBody final Params params) {
		// By-Mtrl info lookup for AuxRcv.
		return wmsPdaAuxRcvByMtrlVoService.getMpInfos(params);
	}

	/*
	 * 辅料接收上料获取推荐上架
	 */
	@RequestMapping(value = "/pdaAuxRcv/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxRcvRecommendDtByMtrl(@RequestBody final Params params) {
		// The by-Mtrl recommendation lookup ends the AuxRcv group.
		return wmsPdaAuxRcvByMtrlVoService.getRecommendDt(params);
	}
/*===========================================辅料供货上料==================================================*/
	/*
	 * 根据托盘代码保存辅料供货上料
	 */
	@RequestMapping(value = "/pdaAuxSupply/saveByLpn", method={RequestMethod.POST})
	public DataRow saveAuxSupplyByLpn(@RequestBody final Params params) {
        // The AuxSupply group mirrors AuxRcv route for route, under the pdaAuxSupply segment.
        DataRow result = DataRowImpl.create();
		// By-Lpn save for AuxSupply, passing the new result row.
		return wmsPdaAuxSupplyByLpnVoService.saveByLpn(params, result);
	}
	
	/*
	 * 根据托盘代码获取辅料供货上料待上架
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpMnMtrlDt", method={RequestMethod.POST})
	public DataRow getAuxSupplyMtrlDtByLpn(@RequestBody final Params params) {
		// Pending-list lookup through the AuxSupply by-Lpn service.
		return wmsPdaAuxSupplyByLpnVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据托盘代码获取辅料供货上料可用库存
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpLpnStockDt", method={RequestMethod.POST})
	public DataRow getAuxSupplyLpnStockDtByLpn(@RequestBody final Params params) {
		// Stock lookup through the AuxSupply by-Lpn service.
		return wmsPdaAuxSupplyByLpnVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据托盘代码辅料供货上料辅料信息
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpInfos", method={RequestMethod.POST})
	public DataRow getAuxSupplyMpInfosByLpn(@RequestBody final Params params) {
		// Info lookup through the AuxSupply by-Lpn service.
		return wmsPdaAuxSupplyByLpnVoService.getMpInfos(params);
	}

	/*
	 * 辅料供货上料获取推荐上架
	 */
	@RequestMapping(value = "/pdaAuxSupply/getRecommendDt", method={RequestMethod.POST})
	public DataRow getAuxSupplyRecommendDtByLpn(@RequestBody final Params params) {
		// Recommendation lookup through the AuxSupply by-Lpn service.
		return wmsPdaAuxSupplyByLpnVoService.getRecommendDt(params);
	}
	
	/*
	 * 根据托盘代码辅料供货上料扫描辅料托盘
	 */
	@RequestMapping(value = "/pdaAuxSupply/scanLpnFindAux", method={RequestMethod.POST})
	public DataRow scanAuxSupplyLpnFindAux(@RequestBody final Params params) {
		// The scan route for AuxSupply, on the by-Lpn service only, as in AuxRcv.
		return wmsPdaAuxSupplyByLpnVoService.scanLpnFindAux(params);
	}

	/*
	 * 根据批次保存辅料供货上料
	 */
	@RequestMapping(value = "/pdaAuxSupply/saveByMtrl", method={RequestMethod.POST})
	public DataRow saveAuxSupplyByMtrl(@RequestBody final Params params) {
        // The result row for the AuxSupply by-Mtrl save.
        DataRow result = DataRowImpl.create();
		// The saveByMtrl suffix selects the AuxSupply by-Mtrl service.
		return wmsPdaAuxSupplyByMtrlVoService.saveByMtrl(params, result);
	}
	
	/*
	 * 根据批次获取辅料供货上料待上架
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpMnMtrlDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxSupplyMtrlDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl pending-list lookup for AuxSupply.
		return wmsPdaAuxSupplyByMtrlVoService.getMpMnMtrlDt(params);
	}
	
	/*
	 * 根据批次获取辅料供货上料可用库存
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpLpnStockDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxSupplyLpnStockDtByMtrl(@RequestBody final Params params) {
		// By-Mtrl stock lookup for AuxSupply.
		return wmsPdaAuxSupplyByMtrlVoService.getMpLpnStockDt(params);
	}
	
	/*
	 * 根据批次辅料供货上料辅料信息
	 */
	@RequestMapping(value = "/pdaAuxSupply/getMpInfosByMtrl", method={RequestMethod.POST})
	public DataRow getAuxSupplyMpInfosByMtrl(@RequestBody final Params params) {
		// By-Mtrl info lookup for AuxSupply.
		return wmsPdaAuxSupplyByMtrlVoService.getMpInfos(params);
	}

	/*
	 * 辅料供货上料获取推荐上架
	 */
	@RequestMapping(value = "/pdaAuxSupply/getRecommendDtByMtrl", method={RequestMethod.POST})
	public DataRow getAuxSupplyRecommendDtByMtrl(@RequestBody final Params params) {
		// This is the last handler: the by-Mtrl recommendation lookup at
		// wms/wmsMoMpManage/pdaAuxSupply/getRecommendDtByMtrl.
		return wmsPdaAuxSupplyByMtrlVoService.getRecommendDt(params);
	}

	@Autowired
	private WmsPdaMoMpForSmtLowWarnByLpnVoService wmsPdaMoMpForSmtLowWarnByLpnVoService;
	/**
	 * This service backs ten routes: five in the shared block and all five under
	 * pdaMoMpForSmtFirst. A signature change here breaks endpoints in both places.
	 */
	@Autowired
	private WmsPdaMoMpForSmtFirstByLpnVoService wmsPdaMoMpForSmtFirstByLpnVoService;
	@Autowired
	private WmsPdaMoMpForSmtWholeByLpnVoService wmsPdaMoMpForSmtWholeByLpnVoService;
	@Autowired
	private WmsPdaMoMpForUniversalFirstByLpnVoService wmsPdaMoMpForUniversalFirstByLpnVoService;
	/**
	 * Only the Universal, NotIms, ReturnBack, TrialProduce, SmtDiff and Aux modes have a by-Mtrl
	 * service. The SmtLowWarn, SmtFirst and SmtWhole groups use one by-Lpn field each.
	 */
	@Autowired 
	private WmsPdaMoMpForUniversalFirstByMtrlVoService wmsPdaMoMpForUniversalFirstByMtrlVoService;
	@Autowired
	private WmsPdaMoMpForUniversalWholeByLpnVoService wmsPdaMoMpForUniversalWholeByLpnVoService;
	@Autowired
	private WmsPdaMoMpForUniversalWholeByMtrlVoService wmsPdaMoMpForUniversalWholeByMtrlVoService;
	@Autowired
	private WmsPdaMoMpForUniversalDiffByLpnVoService wmsPdaMoMpForUniversalDiffByLpnVoService;
	@Autowired
	private WmsPdaMoMpForUniversalDiffByMtrlVoService wmsPdaMoMpForUniversalDiffByMtrlVoService;
	@Autowired
	private WmsPdaMoMpForUniversalLowWarnByLpnVoService wmsPdaMoMpForUniversalLowWarnByLpnVoService;
	@Autowired
	private WmsPdaMoMpForUniversalLowWarnByMtrlVoService wmsPdaMoMpForUniversalLowWarnByMtrlVoService;
	/**
	 * This service and the AuxSupply by-Lpn field below are the only beans that receive
	 * scanLpnFindAux calls.
	 */
	@Autowired
	private WmsPdaAuxRcvByLpnVoService wmsPdaAuxRcvByLpnVoService;
	@Autowired
	private WmsPdaAuxSupplyByLpnVoService wmsPdaAuxSupplyByLpnVoService;
	@Autowired
	private WmsPdaAuxRcvByMtrlVoService wmsPdaAuxRcvByMtrlVoService;
	@Autowired
	private WmsPdaAuxSupplyByMtrlVoService wmsPdaAuxSupplyByMtrlVoService;
	/**
	 * Besides the five by-Lpn NotIms routes, this field also serves the shared getMoGrpMoDt route.
	 */
	@Autowired
	private WmsPdaMoMpForNotImsByLpnVoService wmsPdaMoMpForNotImsByLpnVoService;
	@Autowired
	private WmsPdaMoMpForNotImsByMtrlVoService wmsPdaMoMpForNotImsByMtrlVoService;
	/**
	 * The SmtDiff pair is the only Smt mode with both by-Lpn and by-Mtrl services injected.
	 */
	@Autowired
	private WmsPdaMoMpForSmtDiffByLpnVoService wmsPdaMoMpForSmtDiffByLpnVoService;
	@Autowired
	private WmsPdaMoMpForSmtDiffByMtrlVoService wmsPdaMoMpForSmtDiffByMtrlVoService;
	@Autowired
	private WmsPdaMoMpForReturnBackByLpnVoService wmsPdaMoMpForReturnBackByLpnVoService;
	@Autowired
	private WmsPdaMoMpForReturnBackByMtrlVoService wmsPdaMoMpForReturnBackByMtrlVoService;
	@Autowired
	private WmsPdaMoMpForTrialProduceByLpnVoService wmsPdaMoMpForTrialProduceByLpnVoService;
	/**
	 * Each field is assigned once at injection and only read by the handlers, so concurrent
	 * requests share these references safely without synchronization in this class.
	 */
	@Autowired
	private WmsPdaMoMpForTrialProduceByMtrlVoService wmsPdaMoMpForTrialProduceByMtrlVoService;
}
