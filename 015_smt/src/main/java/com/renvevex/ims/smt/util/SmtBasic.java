/*
 * Builds the SMT module's bean list entirely in its constructor. A version call comes first, then
 * the shared common config, the SMT service, every PDA view service, the program-analysis register
 * and one analysis factory per equipment vendor. Each class is wrapped in a BeanDto and passed to
 * add. Nothing else in the class registers anything, so a class left out of these lines is not
 * part of this config.
 */
package com.renvevex.ims.smt.util;

import com.renvevex.ims.common.util.CommonBasic;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;
import com.renvevex.ims.smt.service.SmtService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaDeliveryCheckVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederFirstAffirmVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFeederUnbindingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFirstAutoFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaFirstFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaHandPutFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMixLpnSplitVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMoGrpFeederBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMtrlFillUpVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaMtrllocIpqcVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaNpmoFirstFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaOneLpnUnbindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaPartLpnBorrowVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaPcbFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaScraperOfflineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaScraperOnlineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaSteelMeshOfflineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaSteelMeshOnlineVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaThirdTrayBindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaThirdTrayUnbindVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaTrayFeedingVoService;
import com.renvevex.ims.smt.service.pdaview.SmtPdaWholeLpnBorrowVoService;
import com.renvevex.ims.smt.service.pdaview.smtPdaAuxiliaryMaterialsFeedingVoService;
import com.renvevex.ims.smt.service.pgmanalysis.ProSchFactoryRegister;
import com.renvevex.ims.smt.service.pgmanalysis.faroad.FaroadAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.hanhua.HanHuaAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.juki.JukiAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.koreafuture.KoreaFeatureAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.PanasonicAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.philips.PhilipsAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.SamsungAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.SiemensAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.universal.UniversalAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.YamahaAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.yt.YtAnalysisFactory;
import com.renvevex.ims.smt.service.pgmanalysis.zhx.ZhxAnalysisFactory;

/**
 * SmtBasic  注册 SMT 模块的 Bean
 */
public class SmtBasic extends AbstractBeanConfig {

	public SmtBasic() {
		// Runs before any add call, so its effect is in place before the first bean is listed
		// here.
		CoreUtils.version6_5_0();

		// Basic
		this.add(new CommonBasic());
		// The common config goes in as a whole before the module's own beans. Each BeanDto
		// receives a Class object, not an instance, so creating the instance is left to whatever
		// consumes this config.
		this.add(new BeanDto(SmtService.class));
		// PDA
		this.add(new BeanDto(SmtPdaDeliveryCheckVoService.class));
		// Together with the line above, this opens the PDA group, listed one class per line in
		// case-sensitive alphabetical order. A new PDA view service needs its own line in this
		// group.
		this.add(new BeanDto(SmtPdaFeederBindVoService.class));
		this.add(new BeanDto(SmtPdaFeederFirstAffirmVoService.class));
		this.add(new BeanDto(SmtPdaFeederUnbindingVoService.class));
		this.add(new BeanDto(SmtPdaFirstAutoFeedingVoService.class));
		this.add(new BeanDto(SmtPdaFirstFeedingVoService.class));
		this.add(new BeanDto(SmtPdaHandPutFeedingVoService.class));
		this.add(new BeanDto(SmtPdaMixLpnSplitVoService.class));
		this.add(new BeanDto(SmtPdaMoGrpFeederBindVoService.class));
		this.add(new BeanDto(SmtPdaMtrlFillUpVoService.class));
		this.add(new BeanDto(SmtPdaMtrllocIpqcVoService.class));
		this.add(new BeanDto(SmtPdaNpmoFirstFeedingVoService.class));
		this.add(new BeanDto(SmtPdaOneLpnUnbindVoService.class));
		this.add(new BeanDto(SmtPdaPartLpnBorrowVoService.class));
		this.add(new BeanDto(SmtPdaPcbFeedingVoService.class));
		this.add(new BeanDto(SmtPdaScraperOfflineVoService.class));
		this.add(new BeanDto(SmtPdaScraperOnlineVoService.class));
		this.add(new BeanDto(SmtPdaSteelMeshOfflineVoService.class));
		this.add(new BeanDto(SmtPdaSteelMeshOnlineVoService.class));
		this.add(new BeanDto(SmtPdaThirdTrayBindVoService.class));
		this.add(new BeanDto(SmtPdaThirdTrayUnbindVoService.class));
		this.add(new BeanDto(SmtPdaTrayFeedingVoService.class));
		this.add(new BeanDto(SmtPdaWholeLpnBorrowVoService.class));
		// The name starts with a lower-case letter and is used as it stands; it sits last, where a
		// case-sensitive sort places it.
		this.add(new BeanDto(smtPdaAuxiliaryMaterialsFeedingVoService.class));
		// 程序解析: 注册器与各厂商解析工厂
		this.add(new BeanDto(ProSchFactoryRegister.class));
		// The register comes first, and the vendor factories follow in alphabetical order of their
		// packages. Each factory is a separate bean, so supporting another vendor takes a new line
		// here.
		this.add(new BeanDto(FaroadAnalysisFactory.class));
		this.add(new BeanDto(FujiAnalysisFactory.class));
		this.add(new BeanDto(HanHuaAnalysisFactory.class));
		this.add(new BeanDto(JukiAnalysisFactory.class));
		this.add(new BeanDto(KoreaFeatureAnalysisFactory.class));
		this.add(new BeanDto(PanasonicAnalysisFactory.class));
		this.add(new BeanDto(PhilipsAnalysisFactory.class));
		this.add(new BeanDto(SamsungAnalysisFactory.class));
		this.add(new BeanDto(SiemensAnalysisFactory.class));
		this.add(new BeanDto(UniversalAnalysisFactory.class));
		this.add(new BeanDto(YamahaAnalysisFactory.class));
		this.add(new BeanDto(YtAnalysisFactory.class));
		this.add(new BeanDto(ZhxAnalysisFactory.class));
	}
}
