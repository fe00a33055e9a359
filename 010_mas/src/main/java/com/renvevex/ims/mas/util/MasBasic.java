/*
 * Builds one bean configuration for the mas module by subclassing AbstractBeanConfig and filling
 * it entirely from the no-argument constructor. The constructor first calls
 * CoreUtils.version6_5_0, then adds a CommonBasic instance, then adds one BeanDto per class:
 * MasService, fifty services from the pdaview package and MasBatchCheckModel. The class has no
 * fields or other methods, so all of its state lives in what the inherited add calls build up, and
 * nothing here reads that state back.
 */
package com.renvevex.ims.mas.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.mas.model.MasBatchCheckModel;
import com.renvevex.ims.mas.service.MasService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContChangeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContChangeByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowBackByIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowBackByNotIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowOutByIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContFlowOutByNotIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContScrapIdNotVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContScrapIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContStockIdNotVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaContStockIdVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDisassyByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDisassyByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawCheckVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawGetVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaDrawResVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaHeatDownrackVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaHeatUprackVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaIdContTraNoDocVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaIdContTraVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasDiffByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasDiffByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasFirstByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasFirstByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasLowWarnByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasLowWarnByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasWholeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoMpForMasWholeByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMoSinVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtoolDownVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtoolUpVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlBorrowVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlChangeByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlChangeByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaNoCodeWpOutMpVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaNotIdContTraNoDocVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaNotIdContTraVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaPartLpnBorrowVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvConfirmVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvOutByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvOutByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvUserOutByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaRcvUserOutByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaTransInVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaTransOutVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaUpperFeedByLpnVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaUpperFeedByMtrlVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWholeLpnBorrowVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutMpVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutReceiveVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWpOutReturnVoService;

/**
 * Declares no fields of its own and contributes every entry through the inherited add method, so
 * changing the set of registered classes means editing the constructor below.
 */
public class MasBasic extends AbstractBeanConfig {

	/**
	 * All registration happens here, once per instance, so each new MasBasic repeats the full
	 * sequence of calls; the list is fixed at compile time and takes no input that could be empty
	 * or null.
	 */
	public MasBasic() {
		// Called before any add call, so whatever it does has already happened when the first
		// entry is added; its return value, if any, is not used.
		CoreUtils.version6_5_0();
		// Unlike every later entry, this argument is an object passed directly rather than a Class
		// wrapped in a BeanDto, so add is called with two different kinds of argument in this
		// constructor.
		this.add(new CommonBasic());
		// Each BeanDto is built from a class literal, so renaming or removing any listed class
		// breaks compilation of this file instead of failing at run time.
		this.add(new BeanDto(MasService.class));// 生产事务
		// Services that serve one screen group sit next to each other, as these three do; placing
		// a new service beside its siblings keeps the grouping readable.
		this.add(new BeanDto(MasPdaDrawGetVoService.class));// 操作事务界面--领退料
		this.add(new BeanDto(MasPdaDrawResVoService.class));// 操作事务界面--领退料
		this.add(new BeanDto(MasPdaDrawCheckVoService.class));// 操作事务界面--领退料
		this.add(new BeanDto(MasPdaHeatUprackVoService.class));// 操作事务界面--热处理
		this.add(new BeanDto(MasPdaHeatDownrackVoService.class));// 操作事务界面--热处理
		this.add(new BeanDto(MasPdaWpOutMpVoService.class));// 操作事务界面--委外
		this.add(new BeanDto(MasPdaNoCodeWpOutMpVoService.class));// 操作事务界面--委外
		this.add(new BeanDto(MasPdaWpOutReturnVoService.class));// 操作事务界面--委外
		this.add(new BeanDto(MasPdaWpOutReceiveVoService.class));// 操作事务界面--委外
		this.add(new BeanDto(MasPdaTransOutVoService.class));// 操作事务界面--调拨
		this.add(new BeanDto(MasPdaTransInVoService.class));// 操作事务界面--调拨
		this.add(new BeanDto(MasPdaNotIdContTraNoDocVoService.class));// 操作事务界面--非标容器流转无单据
		this.add(new BeanDto(MasPdaIdContTraNoDocVoService.class));// 操作事务界面--标签容器流转无单据
		this.add(new BeanDto(MasPdaIdContTraVoService.class));// 操作事务界面--标签容器流转带单据
		this.add(new BeanDto(MasPdaNotIdContTraVoService.class));// 操作事务界面--非标容器流转带单据
		// Many screens come in pairs, one class ending in ByLpn and one in ByMtrl; each half is a
		// separate entry, so adding or removing one does not touch the other.
		this.add(new BeanDto(MasPdaContChangeByLpnVoService.class));// 操作事务界面--容器调整按LPN
		this.add(new BeanDto(MasPdaContChangeByMtrlVoService.class));// 操作事务界面--容器调整按物料
		this.add(new BeanDto(MasPdaMoSinVoService.class));// 操作事务界面--生产投入
		this.add(new BeanDto(MasPdaRcvOutByLpnVoService.class));// 操作事务界面--收退料
		this.add(new BeanDto(MasPdaRcvOutByMtrlVoService.class));// 操作事务界面--收退料
		this.add(new BeanDto(MasPdaRcvUserOutByLpnVoService.class));// 操作事务界面--生产收退料
		this.add(new BeanDto(MasPdaRcvUserOutByMtrlVoService.class));// 操作事务界面--生产收退料
		this.add(new BeanDto(MasPdaRcvConfirmVoService.class));// 操作事务界面--仓库收料
		this.add(new BeanDto(MasPdaPartLpnBorrowVoService.class));// 操作事务界面--工单余料借用
		this.add(new BeanDto(MasPdaWholeLpnBorrowVoService.class));// 操作事务界面--工单整包借用
		this.add(new BeanDto(MasPdaUpperFeedByLpnVoService.class));// 操作事务界面--按LPN上料
		this.add(new BeanDto(MasPdaUpperFeedByMtrlVoService.class));// 操作事务界面--按物料上料
		this.add(new BeanDto(MasPdaMtoolUpVoService.class));// 操作事务界面--刀具上架
		this.add(new BeanDto(MasPdaMtoolDownVoService.class));// 操作事务界面--刀具下架
		// This is the only non-service class in the list, and it is wrapped exactly like the
		// services, so BeanDto is given plain classes whatever their role.
		this.add(new BeanDto(MasBatchCheckModel.class));// 批次检查model
		this.add(new BeanDto(MasPdaMtrlBorrowVoService.class));// 操作事务界面--物料借用
		this.add(new BeanDto(MasPdaMtrlChangeByLpnVoService.class));// 操作事务界面--物料置换（按LPN）
		this.add(new BeanDto(MasPdaMtrlChangeByMtrlVoService.class));// 操作事务界面--物料置换（按物料）
		this.add(new BeanDto(MasPdaDisassyByLpnVoService.class));// 操作事务界面--物料拆分（按LPN）
		this.add(new BeanDto(MasPdaDisassyByMtrlVoService.class));// 操作事务界面--物料拆分（按物料）
		// Container screens also come in pairs of Id and NotId variants (IdNot further down), and
		// each variant is its own entry.
		this.add(new BeanDto(MasPdaContFlowOutByIdVoService.class));// 操作事务界面--标签容器流出
		this.add(new BeanDto(MasPdaContFlowOutByNotIdVoService.class));// 操作事务界面--非标容器流出
		this.add(new BeanDto(MasPdaContFlowBackByIdVoService.class));// 操作事务界面--标签容器流回
		this.add(new BeanDto(MasPdaContFlowBackByNotIdVoService.class));// 操作事务界面--非标容器流回
		this.add(new BeanDto(MasPdaMoMpForMasFirstByLpnVoService.class));// 操作事务界面--首料登账(按LPN)
		this.add(new BeanDto(MasPdaMoMpForMasFirstByMtrlVoService.class));// 操作事务界面--首料登账(按物料)
		this.add(new BeanDto(MasPdaMoMpForMasWholeByLpnVoService.class));// 操作事务界面--整料登账(按LPN)
		this.add(new BeanDto(MasPdaMoMpForMasWholeByMtrlVoService.class));// 操作事务界面--整料登账(按物料)
		this.add(new BeanDto(MasPdaMoMpForMasLowWarnByLpnVoService.class));// 操作事务界面--低于警戒登账(按LPN)
		this.add(new BeanDto(MasPdaMoMpForMasLowWarnByMtrlVoService.class));// 操作事务界面--低于警戒登账(按物料)
		this.add(new BeanDto(MasPdaMoMpForMasDiffByLpnVoService.class));// 操作事务界面--差额登账(按LPN)
		this.add(new BeanDto(MasPdaMoMpForMasDiffByMtrlVoService.class));// 操作事务界面--差额登账(按物料)
		this.add(new BeanDto(MasPdaContStockIdVoService.class));// 操作事务界面--标签容器盘点
		this.add(new BeanDto(MasPdaContStockIdNotVoService.class));// 操作事务界面--非标容器盘点
		this.add(new BeanDto(MasPdaContScrapIdVoService.class));// 操作事务界面--标签容器报废
		// This is the last entry, and appending a new class after it inside the constructor is
		// enough to include it. Duplicating an existing line would pass the same class to add
		// twice, with a result that depends on how add treats repeats.
		this.add(new BeanDto(MasPdaContScrapIdNotVoService.class));// 操作事务界面--非标容器报废
	}
}
