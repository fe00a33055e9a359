/*
 * Exposes the POST endpoints that PDA clients call to create and look up manual warehouse receipt
 * bills. The receipt kinds are production, other, supplier return, defective, scrap, custom and
 * whole-bill barcode receipt, and each comes in a by-barcode (Lpn) and a by-material (Mtrl)
 * variant. Every handler takes the JSON body bound as a Params object and passes it to one
 * injected service. It returns that service's DataRow unchanged as the response body. All routes
 * in the seven bill sections first write is_check_user_mtrl_power_for_mn_mp = "y" into the params,
 * and the save routes also create an empty result DataRow for the service. The tower, smart-store,
 * non-barcode relabelling and split-print routes set no flag, and the controller keeps no state of
 * its own between requests.
 */
package com.renvevex.ims.wms.controller;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnBadByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnBadByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnCustomByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnCustomByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnOtherByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnOtherByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnProdByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnProdByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnProdShipByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnProdShipByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnScrapByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnScrapByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnSupSrByLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaMnSupSrByMtrlVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaNoRepMnLpnVoService;
import com.renvevex.ims.wms.service.pdaview.WmsPdaNoRepMnMtrlVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every path below is prefixed with "wms/wmsBillMpManage". For example, POST
 * wms/wmsBillMpManage/pdaMnProd/saveByLpn reaches saveMnProdByLpn. Each mapping lists
 * RequestMethod.POST only, so Spring answers other HTTP methods on these paths with 405 instead of
 * calling a handler.
 */
@RestController
@RequestMapping("wms/wmsBillMpManage")
public class WmsBillMpManageController {

	/**
	 * Backs the five by-barcode production routes (save, scan, detail, stock, recommend) and also
	 * the tower and smart-store progress queries further down. Injected services are singletons
	 * shared by all requests, so this controller only forwards to them and holds nothing per call.
	 */
	@Autowired
	private WmsPdaMnProdByLpnVoService wmsPdaMnProdByLpnVoService;

	/**
	 * Backs the three by-material production routes: saveByMtrl and the two ...ByMtrl lookups for
	 * bill detail and barcode stock.
	 */
	@Autowired
	private WmsPdaMnProdByMtrlVoService wmsPdaMnProdByMtrlVoService;

	/**
	 * From here on, each ...ByLpn/...ByMtrl pair splits its section the same way. The ByLpn
	 * service takes save, scan, detail, stock and recommend, and the ByMtrl service takes
	 * saveByMtrl plus the detail and stock ...ByMtrl lookups.
	 */
	@Autowired
	private WmsPdaMnOtherByLpnVoService wmsPdaMnOtherByLpnVoService;

	@Autowired
	private WmsPdaMnOtherByMtrlVoService wmsPdaMnOtherByMtrlVoService;

	@Autowired
	private WmsPdaMnBadByLpnVoService wmsPdaMnBadByLpnVoService;

	@Autowired
	private WmsPdaMnBadByMtrlVoService wmsPdaMnBadByMtrlVoService;

	/**
	 * The field name contains MnProd, but its type is WmsPdaNoRepMnLpnVoService. It serves
	 * noRepMnLpn and getDsLpnTable, and also both split-print routes under /pdaMnNoErp.
	 */
	@Autowired
	private WmsPdaNoRepMnLpnVoService wmsPdaMnProdNoRepMnLpnVoService;
	
	/**
	 * Serves noRepMnMtrl and getDsMtrlTable. Those handlers call methods named outBoundByLpn and
	 * getDsLpnTable, even though the calls go to this material-scan service.
	 */
	@Autowired
	private WmsPdaNoRepMnMtrlVoService wmsPdaMnProdNoRepMnMtrlVoService;

	@Autowired
	private WmsPdaMnSupSrByLpnVoService wmsPdaMnSupSrByLpnVoService;

	@Autowired
	private WmsPdaMnSupSrByMtrlVoService wmsPdaMnSupSrByMtrlVoService;

	@Autowired
	private WmsPdaMnScrapByLpnVoService wmsPdaMnScrapByLpnVoService;

	@Autowired
	private WmsPdaMnScrapByMtrlVoService wmsPdaMnScrapByMtrlVoService;

	@Autowired
	private WmsPdaMnCustomByLpnVoService wmsPdaMnCustomByLpnVoService;

	@Autowired
	private WmsPdaMnCustomByMtrlVoService wmsPdaMnCustomByMtrlVoService;

	/**
	 * Besides the usual five by-barcode routes of its section, this service also handles
	 * autoInspect.
	 */
	@Autowired
	private WmsPdaMnProdShipByLpnVoService wmsPdaMnProdShipByLpnVoService;

	@Autowired
	private WmsPdaMnProdShipByMtrlVoService wmsPdaMnProdShipByMtrlVoService;


	/***************************************** 生产入库 ***************************************/

	/**
	 * 保存PDA手工生产入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnProdByLpn(@RequestBody final Params params) {
		// Creates a new empty DataRow on each request as the result holder passed to the service.
		// Because it is a local, concurrent requests never share it. The service decides what goes
		// into it.
		DataRow result = DataRowImpl.create();
		// Sets the flag on the request's own Params after Spring has bound the body, so the
		// service sees "y" even when the client omitted the key. Every route in the seven bill
		// sections does this before delegating, so a new route there should too if it is to be
		// handled alike.
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whatever DataRow the service returns is written by @RestController as the JSON response;
		// the controller adds no status or wrapping.
		return wmsPdaMnProdByLpnVoService.saveByLpn(params, result);
	}

    /**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProd/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnProd(@RequestBody final Params params) {
        // Same flag as the save route, set before the lookup so both paths reach the service with
        // identical settings.
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Scan routes are read-style calls: only params go to the service and no result row is
        // created here.
        return wmsPdaMnProdByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工生产入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProd/getWmsMnProdMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnProdMtrlDt(@RequestBody final Params params) {
        // The flag is set here too, so the detail lookup reaches the service with the same setting
        // as the save that later uses its rows.
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Detail lookup for production bills on the by-barcode service; its name carries the
        // section (Prod), unlike the stock and recommend calls that follow.
        return wmsPdaMnProdByLpnVoService.getWmsMnProdMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnBsLpnStockDt(@RequestBody final Params params) {
		// The same stock and recommend pair recurs in each section under its own path, e.g.
		// /pdaMnOther/getWmsMnBsLpnStockDt. Each is handled by that section's ByLpn service, not
		// this one.
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Reads barcode stock through the production by-barcode service under the method name
		// shared by all sections.
		return wmsPdaMnProdByLpnVoService.getWmsMnBsLpnStockDt(params);
	}


	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/getRecommendDt", method = RequestMethod.POST)
	public DataRow getRecommendDt(@RequestBody final Params params) {
		// Set here as on every other route in the section, even though this only fetches putaway
		// recommendations.
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// The recommendation lookup exists only on the ByLpn services; no ByMtrl variant is routed
		// anywhere in this controller.
		return wmsPdaMnProdByLpnVoService.getRecommendDt(params);
	}


	/**
	 * 保存PDA手工生产入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnProdByMtrl(@RequestBody final Params params) {
		// The by-material save gets its own empty result row, created in the same way as the
		// by-barcode save.
		DataRow result = DataRowImpl.create();
		// Flag set before the material save, exactly as for the barcode save.
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Goes to the material service's saveByMtrl with both params and the result row.
		return wmsPdaMnProdByMtrlVoService.saveByMtrl(params, result);
	}


	/**
     * PDA 获取手工生产入库单明细 （按模板名称）
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProd/getWmsMnProdMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnProdMtrlDtByMtrl(@RequestBody final Params params) {
        // The ...ByMtrl detail route sits under the same /pdaMnProd prefix but is sent to the
        // material service, not the barcode one.
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // The material-service method name repeats ByMtrl, e.g. getWmsMnProdMtrlDtByMtrl.
        return wmsPdaMnProdByMtrlVoService.getWmsMnProdMtrlDtByMtrl(params);
    }


	/**
	 * PDA 获取条码库存 （按模板名称）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnBsLpnStockDtByMtrl(@RequestBody final Params params) {
		// Last production route with the flag; the section's stock lookup by material follows the
		// same delegation.
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Stock by material uses getWmsMnBsLpnStockDtByMtrl, a name shared with every other
		// section's ByMtrl service.
		return wmsPdaMnProdByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}


	/*********************************** 其他入库 *************************************/

	/**
	 * 保存PDA手工其他入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnOther/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnOtherByLpn(@RequestBody final Params params) {
		// Result row for the other-receipt barcode save; this section mirrors the production
		// routes under /pdaMnOther.
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Delegates to the other-receipt barcode service.
		return wmsPdaMnOtherByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnOther/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnOther(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Scanning under /pdaMnOther is resolved by the other-receipt service, so the same barcode
        // may be looked up differently per section.
        return wmsPdaMnOtherByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工其他入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnOther/getWmsMnOtherMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnOtherMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Detail method named for the Other section: getWmsMnOtherMtrlDt.
        return wmsPdaMnOtherByLpnVoService.getWmsMnOtherMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnOther/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnOtherBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Java method names here gain an Other infix (getWmsMnOtherBsLpnStockDt) because handler
		// names within one class must differ even though the service call is the same.
		return wmsPdaMnOtherByLpnVoService.getWmsMnBsLpnStockDt(params);
	}

	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnOther/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnOtherRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Recommendation for other receipts, handled by the barcode service only.
		return wmsPdaMnOtherByLpnVoService.getRecommendDt(params);
	}


	/**
	 * 保存PDA手工其他入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnOther/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnOtherByMtrl(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Material save for other receipts; the request also carries the result row.
		return wmsPdaMnOtherByMtrlVoService.saveByMtrl(params, result);
	}


	/**
     * PDA 获取手工其他入库单明细 (按物料模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnOther/getWmsMnOtherMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnOtherMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Other-receipt detail by material template.
        return wmsPdaMnOtherByMtrlVoService.getWmsMnOtherMtrlDtByMtrl(params);
    }

	/**
	 * PDA 获取条码库存  (按物料模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnOther/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnOtherBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Other-receipt stock by material template.
		return wmsPdaMnOtherByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}

    /*********************************** 供应商退货入库 *************************************/

	/**
	 * 保存PDA手工供应商退货入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnSupSr/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnSupSrByLpn(@RequestBody final Params params) {
		// Supplier-return section begins; same three-step shape: new result row, flag, delegate.
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		return wmsPdaMnSupSrByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnSupSr/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnSupSr(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Supplier-return barcode scan lookup.
        return wmsPdaMnSupSrByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工供应商退货入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnSupSr/getWmsMnSupSrMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnSupSrMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Supplier-return detail: getWmsMnSupSrMtrlDt on the barcode service.
        return wmsPdaMnSupSrByLpnVoService.getWmsMnSupSrMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnSupSr/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnSupSrBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Supplier-return stock by barcode.
		return wmsPdaMnSupSrByLpnVoService.getWmsMnBsLpnStockDt(params);
	}


	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnSupSr/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnSupSrRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Supplier-return putaway recommendation.
		return wmsPdaMnSupSrByLpnVoService.getRecommendDt(params);
	}


	/**
	 * 保存PDA手工供应商退货入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnSupSr/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnSupSrByMtrl(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Supplier-return save by material.
		return wmsPdaMnSupSrByMtrlVoService.saveByMtrl(params, result);
	}

    /**
     * PDA 获取手工供应商退货入库单明细(按模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnSupSr/getWmsMnSupSrMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnSupSrMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Supplier-return detail by material template.
        return wmsPdaMnSupSrByMtrlVoService.getWmsMnSupSrMtrlDtByMtrl(params);
    }


	/**
	 * PDA 获取条码库存(按模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnSupSr/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnSupSrBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Supplier-return stock by material template.
		return wmsPdaMnSupSrByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}

   	/*********************************** 不良品入库 *************************************/

	/**
	 * 保存PDA手工不良品入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnBad/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnBadByLpn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Defective-goods barcode save under /pdaMnBad.
		return wmsPdaMnBadByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnBad/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnBad(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Defective-goods barcode scan.
        return wmsPdaMnBadByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工不良品入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnBad/getWmsMnBadMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnBadMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Defective-goods bill detail.
        return wmsPdaMnBadByLpnVoService.getWmsMnBadMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnBad/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnBadBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Defective-goods stock by barcode.
		return wmsPdaMnBadByLpnVoService.getWmsMnBsLpnStockDt(params);
	}


	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnBad/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnBadRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Defective-goods putaway recommendation.
		return wmsPdaMnBadByLpnVoService.getRecommendDt(params);
	}

	/**
	 * 保存PDA手工不良品入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnBad/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnBadByMtrl(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Defective-goods save by material.
		return wmsPdaMnBadByMtrlVoService.saveByMtrl(params, result);
	}
	

	/**
     * PDA 获取手工不良品入库单明细(按模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnBad/getWmsMnBadMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnBadMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Defective-goods detail by material template.
        return wmsPdaMnBadByMtrlVoService.getWmsMnBadMtrlDtByMtrl(params);
    }


	/**
	 * PDA 获取条码库存(按模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnBad/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnBadBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Defective-goods stock by material template.
		return wmsPdaMnBadByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}

	/*********************************** 报废入库 *************************************/

	/**
	 * 保存PDA手工报废入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnScrap/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnScrapByLpn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Scrap-receipt barcode save under /pdaMnScrap.
		return wmsPdaMnScrapByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnScrap/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnScrap(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Scrap-receipt barcode scan.
        return wmsPdaMnScrapByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工报废入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnScrap/getWmsMnScrapMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnScrapMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Scrap-receipt bill detail.
        return wmsPdaMnScrapByLpnVoService.getWmsMnScrapMtrlDt(params);
    }


	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnScrap/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnScrapBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Scrap-receipt stock by barcode.
		return wmsPdaMnScrapByLpnVoService.getWmsMnBsLpnStockDt(params);
	}



	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnScrap/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnScrapRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Scrap-receipt putaway recommendation.
		return wmsPdaMnScrapByLpnVoService.getRecommendDt(params);
	}

	/**
	 * 保存PDA手工报废入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnScrap/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnScrapByMtrl(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Scrap-receipt save by material.
		return wmsPdaMnScrapByMtrlVoService.saveByMtrl(params, result);
	}


	/**
     * PDA 获取手工报废入库单明细(按模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnScrap/getWmsMnScrapMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnScrapMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Scrap-receipt detail by material template.
        return wmsPdaMnScrapByMtrlVoService.getWmsMnScrapMtrlDtByMtrl(params);
    }

	/**
	 * PDA 获取条码库存(按模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnScrap/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnScrapBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Scrap-receipt stock by material template.
		return wmsPdaMnScrapByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}

	/*********************************** 插单入库 *************************************/

	/**
	 * 保存PDA手工插单入库单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnCustom/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnCustomByLpn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Custom-receipt barcode save under /pdaMnCustom.
		return wmsPdaMnCustomByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnCustom/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnCustom(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Custom-receipt barcode scan.
        return wmsPdaMnCustomByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工插单入库单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnCustom/getWmsMnCustomMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnCustomMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Custom-receipt bill detail.
        return wmsPdaMnCustomByLpnVoService.getWmsMnCustomMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnCustom/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnCustomBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Custom-receipt stock by barcode.
		return wmsPdaMnCustomByLpnVoService.getWmsMnBsLpnStockDt(params);
	}


	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnCustom/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnCustomRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Custom-receipt putaway recommendation.
		return wmsPdaMnCustomByLpnVoService.getRecommendDt(params);
	}


	/**
	 * 保存PDA手工插单入库单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnCustom/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnCustomByMtrl(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Custom-receipt save by material.
		return wmsPdaMnCustomByMtrlVoService.saveByMtrl(params, result);
	}


	/**
     * PDA 获取手工插单入库单明细(按模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnCustom/getWmsMnCustomMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnCustomMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Custom-receipt detail by material template.
        return wmsPdaMnCustomByMtrlVoService.getWmsMnCustomMtrlDtByMtrl(params);
    }

	/**
	 * PDA 获取条码库存(按模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnCustom/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnCustomBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Custom-receipt stock by material template.
		return wmsPdaMnCustomByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}

	/*********************************** 整单条码收货 *************************************/

	/**
	 * 保存PDA手工整单条码收货单（按条码）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProdShip/saveByLpn", method = RequestMethod.POST)
	public DataRow saveMnProdShipByLpn(@RequestBody final Params params) {
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whole-bill barcode receipt save under /pdaMnProdShip.
		return wmsPdaMnProdShipByLpnVoService.saveByLpn(params, result);
	}


	/**
     * 扫条码参考收货单
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProdShip/scanLpnFindMn", method = RequestMethod.POST)
    public DataRow scanLpnFindMnProdShip(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Whole-bill barcode receipt scan.
        return wmsPdaMnProdShipByLpnVoService.scanLpnFindMn(params);
    }


    /**
     * PDA 获取手工整单条码收货单明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProdShip/getWmsMnProdShipMtrlDt", method = RequestMethod.POST)
    public DataRow getWmsMnProdShipMtrlDt(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // Whole-bill receipt detail via getWmsMnProdShipMtrlDt.
        return wmsPdaMnProdShipByLpnVoService.getWmsMnProdShipMtrlDt(params);
    }

	/**
	 * PDA 获取条码库存
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProdShip/getWmsMnBsLpnStockDt", method = RequestMethod.POST)
	public DataRow getWmsMnProdShipBsLpnStockDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whole-bill receipt stock by barcode.
		return wmsPdaMnProdShipByLpnVoService.getWmsMnBsLpnStockDt(params);
	}


	/**
	 * PDA 获取推荐上架明细
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProdShip/getRecommendDt", method = RequestMethod.POST)
	public DataRow getMnProdShipRecommendDt(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whole-bill receipt putaway recommendation.
		return wmsPdaMnProdShipByLpnVoService.getRecommendDt(params);
	}

	/**
	 * 保存PDA手工整单条码收货单（按物料）
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProdShip/saveByMtrl", method = RequestMethod.POST)
	public DataRow saveMnShipByMtrl(@RequestBody final Params params) {
		// The Java name saveMnShipByMtrl drops Prod, but the route is /pdaMnProdShip/saveByMtrl,
		// which is what clients call.
		DataRow result = DataRowImpl.create();
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whole-bill receipt save by material.
		return wmsPdaMnProdShipByMtrlVoService.saveByMtrl(params, result);
	}


	/**
     * PDA 获取手工整单条码收货单明细(按模板)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProdShip/getWmsMnProdShipMtrlDtByMtrl", method = RequestMethod.POST)
    public DataRow getWmsMnShipMtrlDtByMtrl(@RequestBody final Params params) {
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // The service method keeps ProdShip (getWmsMnProdShipMtrlDtByMtrl), while the handler name
        // does not.
        return wmsPdaMnProdShipByMtrlVoService.getWmsMnProdShipMtrlDtByMtrl(params);
    }

	/**
	 * PDA 获取条码库存(按模板)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProdShip/getWmsMnBsLpnStockDtByMtrl", method = RequestMethod.POST)
	public DataRow getWmsMnShipBsLpnStockDtByMtrl(@RequestBody final Params params) {
		params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
		// Whole-bill receipt stock by material template.
		return wmsPdaMnProdShipByMtrlVoService.getWmsMnBsLpnStockDtByMtrl(params);
	}


	 /**
     * PDA 整单条码收货质检
     * @param params
     */
    @RequestMapping(value = "/pdaMnProdShip/autoInspect", method = RequestMethod.POST)
    public void wmsMnProdShipByAutoInspect(@RequestBody final Params params) {
        // Inspection also runs with the material-permission flag set, like the other whole-bill
        // routes.
        params.setString("is_check_user_mtrl_power_for_mn_mp", "y");
        // The handler returns void, so on normal completion Spring sends an empty 200 response.
        // Any exception thrown by autoInspect propagates to Spring's error handling.
        wmsPdaMnProdShipByLpnVoService.autoInspect(params);
    }

	/**
	 * 塔吊获取进度
	 * @param params
	 * @return
	 */
    @IgnoreAuthorityCheck
	@RequestMapping(value = "/tower/getTowerProcess", method = RequestMethod.POST)
	public DataRow getTowerProcess(@RequestBody final Params params) {
		// Marked @IgnoreAuthorityCheck and sets no flag. The params go to the production
		// by-barcode service exactly as bound from the body.
		return wmsPdaMnProdByLpnVoService.getTowerProcess(params);
	}


	/**
	 * 智能货柜获取库存和进度
	 * @param params
	 * @return
	 */
    @IgnoreAuthorityCheck
	@RequestMapping(value = "/smartCenterStore/getSmartCenterStoreProcess", method = RequestMethod.POST)
	public DataRow getSmartCenterStoreProcess(@RequestBody final Params params) {
		// Also @IgnoreAuthorityCheck with no flag; delegates to the same production by-barcode
		// service as the tower route.
		return wmsPdaMnProdByLpnVoService.getSmartCenterStoreProcess(params);
	}

	
	/**
	 * 扫描非条码产生新条码并上架
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/noRepMnLpn", method = RequestMethod.POST)
	public DataRow noRepMnLpn(@RequestBody final Params params) {
		// A result row is created as for the save routes, but no material-permission flag is set
		// before delegating.
		DataRow result = DataRowImpl.create();
		// Delegates to outBoundByLpn on the NoRepMnLpn service with both params and the result
		// row.
		return wmsPdaMnProdNoRepMnLpnVoService.outBoundByLpn(params, result);
	}

    /**
     * PDA 获取扫描非条码产生新条码并上架明细
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProd/getDsLpnTable", method = RequestMethod.POST)
    public DataRow getDsLpnTable(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Only params are forwarded to getDsLpnTable; the service supplies the returned DataRow.
        return wmsPdaMnProdNoRepMnLpnVoService.getDsLpnTable(params);
    }
	
	/**
	 * 扫描非条码产生新条码并上架(按物料扫描)
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnProd/noRepMnMtrl", method = RequestMethod.POST)
	public DataRow noRepMnMtrl(@RequestBody final Params params) {
		// Material-scan counterpart of noRepMnLpn: it creates a result row and sets no flag.
		DataRow result = DataRowImpl.create();
		// Delegates to the material-scan NoRep service, through a method that is still named
		// outBoundByLpn.
		return wmsPdaMnProdNoRepMnMtrlVoService.outBoundByLpn(params, result);
	}

    /**
     * PDA 获取扫描非条码产生新条码并上架(按物料扫描)
     * @param params
     * @return
     */
    @RequestMapping(value = "/pdaMnProd/getDsMtrlTable", method = RequestMethod.POST)
    public DataRow getDsMtrlTable(@RequestBody final Params params) {
        // Reads the material-scan table through getDsLpnTable on the NoRepMnMtrl service, passing
        // params only.
        return wmsPdaMnProdNoRepMnMtrlVoService.getDsLpnTable(params);
    }
	
	/**
	 * 拆分打印旧条码
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnNoErp/getBsLocalPrmForSplitPrintOldLpn", method = RequestMethod.POST)
	public DataRow getBsLocalPrmForSplitPrintOldLpn(@RequestBody final Params params) {
		// Route prefix is /pdaMnNoErp, but the call goes to the NoRepMnLpn service; this route
		// loads the split-print settings.
		return wmsPdaMnProdNoRepMnLpnVoService.getBsLocalPrmForSplitPrintOldLpn(params);
	}
	
	/**
	 * 拆分打印旧条码
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/pdaMnNoErp/saveBsLocalPrmForSplitPrintOldLpn", method = RequestMethod.POST)
	public DataRow saveBsLocalPrmForSplitPrintOldLpn(@RequestBody final Params params) {
		// Save counterpart of the route above. Unlike the other save routes, it creates no result
		// row and passes only params.
		return wmsPdaMnProdNoRepMnLpnVoService.saveBsLocalPrmForSplitPrintOldLpn(params);
	}
	
	
}
