/*
 * Top-level bean configuration for the supplier system, identified by the system code "sup". Its
 * constructor first adds SupBasic, which brings in the shared components and SupService. It then
 * registers the supplier controllers and one data model per business area: licences, supply
 * capability, purchase orders, LPN and box registration, shipping notices and appointments,
 * followed by the query and statistics models.
 */
package com.renvevex.ims.sup.util;

import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.sup.controller.SupController;
import com.renvevex.ims.sup.controller.SupTestController;
import com.renvevex.ims.sup.model.SupAsnHdModel;
import com.renvevex.ims.sup.model.SupAsnMtrlDtQueryModel;
import com.renvevex.ims.sup.model.SupBoxRegModel;
import com.renvevex.ims.sup.model.SupLicModel;
import com.renvevex.ims.sup.model.SupLpnRegModel;
import com.renvevex.ims.sup.model.SupMtrltfModel;
import com.renvevex.ims.sup.model.SupPoHdModel;
import com.renvevex.ims.sup.model.SupPoMtrlDtQueryModel;
import com.renvevex.ims.sup.model.SupResHdModel;
import com.renvevex.ims.sup.model.SupScoreQueryModel;
import com.renvevex.ims.sup.model.SupShippedLpnQueryModel;
import com.renvevex.ims.sup.model.SupStatisBoxQueryModel;
import com.renvevex.ims.sup.model.SupStatisLpnQueryModel;
import com.renvevex.ims.sup.model.SupUnpackLpnQueryModel;
import com.renvevex.ims.sup.model.SupUnshippedBoxQueryModel;

public class SupRun extends AbstractBeanConfig {

	@Override
	public String getSystemCode() {
		return "sup";
	}

	public SupRun() {

		// 组件
		add(new SupBasic());

		add(new BeanDto(SupController.class));
		add(new BeanDto(SupTestController.class));

		// 资质认证

		add(new BeanDto(SupLicModel.class));

		// 供应链能力
		add(new BeanDto(SupMtrltfModel.class));

		// 采购单
		add(new BeanDto(SupPoHdModel.class));

		// LPN registration is added with the purchase order group, ahead of box registration.
		add(new BeanDto(SupLpnRegModel.class));

		// 箱子信息
		add(new BeanDto(SupBoxRegModel.class));

		// 发货单

		add(new BeanDto(SupAsnHdModel.class));

		// 发货预约单

		add(new BeanDto(SupResHdModel.class));

		// Query models from here on: shipped LPNs, ASN and PO material details, unpacked LPNs,
		// unshipped boxes, LPN and box statistics, and scores.
		add(new BeanDto(SupShippedLpnQueryModel.class));

		add(new BeanDto(SupAsnMtrlDtQueryModel.class));

		add(new BeanDto(SupPoMtrlDtQueryModel.class));

		add(new BeanDto(SupUnpackLpnQueryModel.class));

		add(new BeanDto(SupUnshippedBoxQueryModel.class));

		add(new BeanDto(SupStatisLpnQueryModel.class));

		add(new BeanDto(SupStatisBoxQueryModel.class));

		add(new BeanDto(SupScoreQueryModel.class));

	}

}
