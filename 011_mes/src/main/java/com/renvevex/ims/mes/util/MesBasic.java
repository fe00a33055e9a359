/*
 * Builds the list of beans the MES module registers, all inside the constructor: it first calls
 * CoreUtils.version6_5_0(), then passes the shared CommonBasic and one BeanDto per PDA step
 * service class to the add method inherited from AbstractBeanConfig. The class keeps no fields of
 * its own, so the registrations are complete as soon as an instance is constructed. Every service
 * class imported here is added exactly once, so a new PDA flow service needs both an import and a
 * matching add line.
 */
package com.renvevex.ims.mes.util;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesMoHandalarmService;
import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.mes.service.pdaview.MesPdaBackProdRawMtrlByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaBackProdRawMtrlByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaClctMoLbByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaFeedCharacterConByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaFeedCharacterConVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaLpnOfflineVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMoExceHandleVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMoHandalarmVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtoolDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtoolUpVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtrlBorrowVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOfflineByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineInventoryByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineInventoryByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineLpnMergeVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSkuChangeByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSkuChangeByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSplitByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineSplitVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOnlineStoreOperaVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPartLpnBorrowVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostBatchDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostDownVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPostUpVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaRegLpnForMoVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaSimpleLoadMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaSruseCheckVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaTranMtrlQdVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaUpperFeedByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaUpperFeedByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaWholeLpnBorrowVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaWpOutIssueByBillVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaWpclCommonCollectVoService;

/**
 * MesBasic  注册 MES 模块的 Bean
*/
public class MesBasic extends AbstractBeanConfig{

	/**
	 * The add calls run in statement order: the version call first, then CommonBasic, then the PDA
	 * services, so anything AbstractBeanConfig does with the entries sees them in this sequence.
	 */
	public MesBasic() {

		// Kept as the first statement so it runs before any bean is added; what it does is defined
		// in CoreUtils.
		CoreUtils.version6_5_0();

		// Basic
		this.add(new CommonBasic());
		// PDA
		this.add(new BeanDto(MesPdaMtoolDownVoService.class));
		// Each entry passes only a Class literal to BeanDto, so no service instance is created in
		// this constructor.
		this.add(new BeanDto(MesPdaMtoolUpVoService.class));
		this.add(new BeanDto(MesPdaPostDownVoService.class));
		this.add(new BeanDto(MesPdaPostBatchDownVoService.class));
		this.add(new BeanDto(MesPdaPostUpVoService.class));
		this.add(new BeanDto(MesPdaOnlineSkuChangeByLpnVoService.class));
		this.add(new BeanDto(MesPdaOnlineSkuChangeByMtrlVoService.class));
		this.add(new BeanDto(MesPdaMoExceHandleVoService.class));
		this.add(new BeanDto(MesPdaFeedCharacterConVoService.class));
		this.add(new BeanDto(MesPdaSimpleLoadMtrlVoService.class));
		this.add(new BeanDto(MesPdaFeedCharacterConByMtrlVoService.class));
		this.add(new BeanDto(MesPdaLpnOfflineVoService.class));
		this.add(new BeanDto(MesPdaOnlineInventoryByLpnVoService.class));
		this.add(new BeanDto(MesPdaOnlineInventoryByMtrlVoService.class));
		this.add(new BeanDto(MesPdaOnlineLpnMergeVoService.class));
		this.add(new BeanDto(MesPdaMoHandalarmVoService.class));	
		// Unlike its neighbours, this class comes from the common onlinelpnmanage service package
		// rather than pdaview, and it is registered right after MesPdaMoHandalarmVoService.
		this.add(new BeanDto(MesMoHandalarmService.class));		
		this.add(new BeanDto(MesPdaOnlineSplitVoService.class));
		this.add(new BeanDto(MesPdaOnlineSplitByMtrlVoService.class));
		
		// The blank line above only groups the source; these entries are registered through the
		// same add call as the ones before it.
		this.add(new BeanDto(MesPdaWholeLpnBorrowVoService.class));
		this.add(new BeanDto(MesPdaPartLpnBorrowVoService.class));
		this.add(new BeanDto(MesPdaUpperFeedByLpnVoService.class));
		this.add(new BeanDto(MesPdaUpperFeedByMtrlVoService.class));
		this.add(new BeanDto(MesPdaOfflineByMtrlVoService.class));
		this.add(new BeanDto(MesPdaTranMtrlQdVoService.class));
		this.add(new BeanDto(MesPdaTranMtrlQdByMtrlVoService.class));
		this.add(new BeanDto(MesPdaSruseCheckVoService.class));
		this.add(new BeanDto(MesPdaClctMoLbByLpnVoService.class));
		this.add(new BeanDto(MesPdaMtrlBorrowVoService.class));
		this.add(new BeanDto(MesPdaWpclCommonCollectVoService.class));
		this.add(new BeanDto(MesPdaBackProdRawMtrlByLpnVoService.class));
		this.add(new BeanDto(MesPdaBackProdRawMtrlByMtrlVoService.class));
		this.add(new BeanDto(MesPdaRegLpnForMoVoService.class));
		this.add(new BeanDto(MesPdaOnlineStoreOperaVoService.class));
		// Last registration. Nothing in the constructor is conditional, so the set of registered
		// classes is fixed when the code is compiled.
		this.add(new BeanDto(MesPdaWpOutIssueByBillVoService.class));
	}
}
