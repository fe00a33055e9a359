/*
 * Registers a fixed catalogue of device driver entries for IoT database initialization. The
 * constructor hands its DbMetaContext to the base class, then makes one inherited add call per
 * driver. Each call passes a code, a fully qualified driver class name as a plain string, a
 * display name and a free-text fourth value. The six-argument form also passes classpath locations
 * of a manual document and a demo archive, with null where either is absent. All add calls have
 * run by the time the constructor returns, and nothing else in the class does any work.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.iot.util.BaseIotDevDriverDml;

/**
 * 设备驱动配置信息初始化
 */
@DbMetaData
public class IotDevDriverDml extends BaseIotDevDriverDml {

	/**
	 * The add calls below invoke inherited, overridable methods from inside a constructor, and
	 * this annotation silences the inspection that warns about that. If a subclass overrode add,
	 * its version would run before that subclass's own field initializers, so such an override
	 * could not rely on its own fields being set.
	 */
	@SuppressWarnings("OverridableMethodCallInConstructor")
	public IotDevDriverDml(DbMetaContext dbMetaContext) {
		// Java requires the super call first, so the base class is fully constructed with the
		// context before the first add call reaches it.
		super(dbMetaContext);

		// Codes are the category prefix plus a number, and every code in this constructor appears
		// exactly once. The driver class is given as a string, not a class literal, so the
		// compiler does not check that it exists. Renaming or moving a driver class therefore
		// compiles cleanly and must be mirrored here by hand.
		add("DRGMSTORAGE000", "com.renvevex.ims.iot.driver.gmstorage.renvevex.Service", "盘古通用存储演示驱动", "");
		// This entry shares the DRGMSTORAGE prefix with the one above but points at a driver in a
		// different package. The display names contain non-ASCII text, so this source must be
		// compiled with the encoding it is saved in, or these strings will be stored garbled.
		add("DRGMSTORAGE001", "com.renvevex.ims.iot.driver.demo.Service", "盘古通用配置演示驱动", "");


		// The DRSMT block is numbered with three digits from 000 to 038, which gives 39 entries,
		// so the next free code is DRSMT039. The four-argument calls carry no resource paths.
		add("DRSMT000", "com.renvevex.ims.iot.driver.smt.renvevex.Service", "SMT贴片机演示驱动","");
		// In the six-argument form the fifth value is a slash-separated classpath location without
		// a leading slash, and its file name starts with the entry's code. Here the manual is
		// given and the demo archive is null. The path is a literal string, so moving or renaming
		// the document requires updating this argument too.
		add("DRSMT001", "com.renvevex.ims.iot.driver.smt.asm.ois_v8.Service", "ASM贴片机V8.0","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT001_manual.docx",null);
		add("DRSMT002", "com.renvevex.ims.iot.driver.smt.asm.ois_v10.Service", "ASM贴片机V10.0","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT002_manual.docx",null);
		// DRSMT003 uses the short form even though its neighbours 001 and 002 pass a manual.
		add("DRSMT003", "com.renvevex.ims.iot.driver.smt.asm.ois_v11.Service", "ASM贴片机V11.0","");
		// With both resources present, the pattern is <code>_manual.docx and <code>_demo.zip under
		// the same folder. For DRSMT004 that is driver/smt/DRSMT004_manual.docx and
		// driver/smt/DRSMT004_demo.zip.
		add("DRSMT004", "com.renvevex.ims.iot.driver.smt.fuji.flexa.Service", "富士(FLEXA)软件系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT004_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT004_demo.zip");
		add("DRSMT005", "com.renvevex.ims.iot.driver.smt.fuji.nexim.Service", "富士(NEXIM)软件系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT005_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT005_demo.zip");
		add("DRSMT006", "com.renvevex.ims.iot.driver.smt.hh.hm520.Service", "韩华(HM520)贴片机","");
		add("DRSMT007", "com.renvevex.ims.iot.driver.smt.juki.fx.Service", "JUKI(FX)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT007_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT007_demo.zip");
		add("DRSMT008", "com.renvevex.ims.iot.driver.smt.juki.janets.Service", "JUKI(JANETS)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT008_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT008_demo.zip");
		add("DRSMT009", "com.renvevex.ims.iot.driver.smt.juki.ke.Service", "JUKI(KE)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT009_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT009_demo.zip");
		add("DRSMT010", "com.renvevex.ims.iot.driver.smt.juki.led.Service", "JUKI(LED)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT010_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT010_demo.zip");
		// The display name here is the same text as the last package segments, not a descriptive
		// label.
		add("DRSMT011", "com.renvevex.ims.iot.driver.smt.lytj.def.Service", "LYTJ.DEF","");
		add("DRSMT012", "com.renvevex.ims.iot.driver.smt.panasonic.aisocket.Service", "松下(AI)插件机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT012_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT012_demo.zip");
		add("DRSMT013", "com.renvevex.ims.iot.driver.smt.panasonic.bm.Service", "松下(BM)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT013_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT013_demo.zip");
		// DRSMT014 and DRSMT033 below carry the identical display name, so the display name cannot
		// tell entries apart; only the code does.
		add("DRSMT014", "com.renvevex.ims.iot.driver.smt.panasonic.cm.Service", "松下(CM)系列贴片机","");
		add("DRSMT015", "com.renvevex.ims.iot.driver.smt.panasonic.cm2.Service", "松下(CM2)系列贴片机","");
		add("DRSMT016", "com.renvevex.ims.iot.driver.smt.panasonic.CMdemo.Service", "松下(CMDEMO)","");
		add("DRSMT017", "com.renvevex.ims.iot.driver.smt.panasonic.npm.Service", "松下(NPM)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT017_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT017_demo.zip");
		add("DRSMT018", "com.renvevex.ims.iot.driver.smt.panasonic.npm2.Service", "松下(NPM2)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT018_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT018_demo.zip");
		add("DRSMT019", "com.renvevex.ims.iot.driver.smt.panasonic.npmSpecialLoc.Service", "松下(NPMSPECIALLOC)系列贴片机","");
		add("DRSMT020", "com.renvevex.ims.iot.driver.smt.philips.ax.Service", "PHILIPS.AX","");
		add("DRSMT021", "com.renvevex.ims.iot.driver.smt.samsung.dat.Service", "三星SM系列贴片机(DAT)","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT021_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT021_demo.zip");
		add("DRSMT022", "com.renvevex.ims.iot.driver.smt.samsung.log.Service", "三星SM系列贴片机(LOG)","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT022_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT022_demo.zip");
		add("DRSMT023", "com.renvevex.ims.iot.driver.smt.sony.f209.Service", "索尼（F209）系列贴片机","");
		add("DRSMT024", "com.renvevex.ims.iot.driver.smt.universal.html.Service", "universal.html","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT024_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT024_demo.zip");
		add("DRSMT025", "com.renvevex.ims.iot.driver.smt.yamaha.fsgs.Service", "雅马哈(FS/GS)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT025_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT025_demo.zip");
		add("DRSMT026", "com.renvevex.ims.iot.driver.smt.yamaha.yslog.Service", "雅马哈(YS)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT026_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT026_demo.zip");
		add("DRSMT027", "com.renvevex.ims.iot.driver.smt.yamaha.yslogeach.Service", "雅马哈(YSLOGEACH)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT027_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT027_demo.zip");
		add("DRSMT028", "com.renvevex.ims.iot.driver.smt.yamaha.ysstd.Service", "雅马哈(YSSTD)系列贴片机","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT028_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT028_demo.zip");
		add("DRSMT029", "com.renvevex.ims.iot.driver.smt.yamaha.ysstd_lot.Service", "雅马哈(YSSTD_LOT)系列贴片机","");
		add("DRSMT030", "com.renvevex.ims.iot.driver.smt.yt.def.Service", "易通系列贴片机(DEF)","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT030_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT030_demo.zip");
		add("DRSMT031", "com.renvevex.ims.iot.driver.smt.yt.std.Service", "易通(STD)列贴片机","");
		add("DRSMT032", "com.renvevex.ims.iot.driver.smt.zhx.def.Service", "中禾旭插件机(DEF)","","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT032_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT032_demo.zip");
		// Unlike most entries, this class name points at a class directly in its parent package
		// rather than at a Service class inside a model subpackage.
		add("DRSMT033", "com.renvevex.ims.iot.driver.smt.panasonic.CmService", "松下(CM)系列贴片机","");
		// This is the only SMT entry whose fourth argument is a comma-separated list instead of an
		// empty string. It is handed to add as a single string, and this class does not split it.
		add("DRSMT034", "com.renvevex.ims.iot.driver.smt.samsung.xml.Service", "三星系列贴片机(XML日志)","471,481,482,S1,S2","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT034_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT034_demo.zip");
		// These calls use the six-argument form with null for both paths. DRSMT035 and DRSMT036
		// also share one display name while naming different driver classes.
		add("DRSMT035", "com.renvevex.ims.iot.driver.smt.fuji.nexim2.Service", "FUJI系列贴片机", "", null, null);
		add("DRSMT036", "com.renvevex.ims.iot.driver.smt.fuji.oraclemco.Service", "FUJI系列贴片机", "", null, null);
		// Here the fourth argument holds descriptive text rather than being empty, as it also does
		// in the next entry.
		add("DRSMT037", "com.renvevex.ims.iot.driver.smt.panasonic.cim.Service", "panasonicCIM", "xml格式日志文件","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT037_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT037_demo.zip");
		add("DRSMT038", "com.renvevex.ims.iot.driver.smt.panasonic.npm_inf.Service", "NPM(inf格式驱动)", "解析inf格式日志驱动","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT038_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/smt/DRSMT038_demo.zip");


		// The DRSPI block runs from 001 to 020, 20 entries in all, and its resources live under
		// driver/spi/. Each file name is still prefixed with its own code.
		add("DRSPI001", "com.renvevex.ims.iot.driver.spi.ckd.tpv.demo.Service", "CKD(DEMO)","");
		// The resource folder follows the block, not the class package. A new SPI entry with
		// resources goes under driver/spi/ with files named after its code.
		add("DRSPI002", "com.renvevex.ims.iot.driver.spi.holly.d686.Service", "(赫立) SPI D686","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI002_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI002_demo.zip");
		add("DRSPI003", "com.renvevex.ims.iot.driver.spi.jt.std.Service", "JT(劲拓) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI003_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI003_demo.zip");
		add("DRSPI004", "com.renvevex.ims.iot.driver.spi.kohyoung.ky8030l.Service", "KOHYOUNG(高永) KY8030L","");
		add("DRSPI005", "com.renvevex.ims.iot.driver.spi.kohyoung.ky8080.Service", "KOHYOUNG(高永) KY8080","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI005_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI005_demo.zip");
		add("DRSPI006", "com.renvevex.ims.iot.driver.spi.kohyoung.v8030.Service", "KOHYOUNG(高永) 8020/8030","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI006_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI006_demo.zip");
		add("DRSPI007", "com.renvevex.ims.iot.driver.spi.kohyoung.v8080.Service", "KOHYOUNG(高永) 8080","");
		add("DRSPI008", "com.renvevex.ims.iot.driver.spi.omron.def.Service", "OMRON(欧姆龙) DEF","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI008_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI008_demo.zip");
		add("DRSPI009", "com.renvevex.ims.iot.driver.spi.omron.vpv.Service", "OMRON(欧姆龙) VPV","");
		add("DRSPI010", "com.renvevex.ims.iot.driver.spi.parmi.sigmax.Service", "PARMI系列(SIGMAX) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI010_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI010_demo.zip");
		add("DRSPI011", "com.renvevex.ims.iot.driver.spi.parmi.xml.Service", "PARMI系列(XML) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI011_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI011_demo.zip");
		add("DRSPI012", "com.renvevex.ims.iot.driver.spi.pemtron.def.Service", "PEMTRON(奔创) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI012_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI012_demo.zip");
		add("DRSPI013", "com.renvevex.ims.iot.driver.spi.sinictek.def.Service", "SINICTEK(思泰克) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI013_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI013_demo.zip");
		add("DRSPI014", "com.renvevex.ims.iot.driver.spi.tri.def.Service", "TRI(德律) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI014_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI014_demo.zip");
		add("DRSPI015", "com.renvevex.ims.iot.driver.spi.tri.v7007d.Service", "TRI(德律) 7007D SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI015_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI015_demo.zip");
		// Entries without a manual or demo use the four-argument form; this block mixes both forms
		// freely.
		add("DRSPI016", "com.renvevex.ims.iot.driver.spi.tri.v7007SII.Service", "TRI(德律) 7007SII SPI","");
		add("DRSPI017", "com.renvevex.ims.iot.driver.spi.tri.v7700sfconpanel.Service", "TRI(德律)-7700/7710/7007 SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI017_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI017_demo.zip");
		add("DRSPI018", "com.renvevex.ims.iot.driver.spi.tri.v7700sfctws.Service", "TRI(德律)-7700/7710/7007 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI018_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI018_demo.zip");
		add("DRSPI019", "com.renvevex.ims.iot.driver.spi.zhx.def.Service", "振华兴系列SPI","");
		add("DRSPI020", "com.renvevex.ims.iot.driver.spi.sinictek.s8080.Service", "SINICTEK(思泰克s8080) SPI","","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI020_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/spi/DRSPI020_demo.zip");

		// The DRAOI block runs from 001 to 039, 39 entries in all, with resources under
		// driver/aoi/.
		add("DRAOI001", "com.renvevex.ims.iot.driver.aoi.aleader.def.Service", "ALEADER(神州视觉) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI001_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI001_demo.zip");
		add("DRAOI002", "com.renvevex.ims.iot.driver.aoi.ckd.def.Service", "CKD AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI002_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI002_demo.zip");
		add("DRAOI003", "com.renvevex.ims.iot.driver.aoi.holly.def.Service", "HOLLY(赫立) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI003_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI003_demo.zip");
		add("DRAOI004", "com.renvevex.ims.iot.driver.aoi.holly.lx640.Service", "HOLLY(赫立) LX640IL AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI004_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI004_demo.zip");
		add("DRAOI005", "com.renvevex.ims.iot.driver.aoi.jt.def.Service", "JT(劲拓) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI005_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI005_demo.zip");
		add("DRAOI006", "com.renvevex.ims.iot.driver.aoi.jt.std.Service", "JT(劲拓) STD AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI006_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI006_demo.zip");
		add("DRAOI007", "com.renvevex.ims.iot.driver.aoi.jt.std2.Service", "JT(劲拓) STD2 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI007_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI007_demo.zip");
		// DRAOI008, 009 and 012 use the four-argument form, while 010 and 011 between them carry
		// both resources.
		add("DRAOI008", "com.renvevex.ims.iot.driver.aoi.jutze.def.Service", "矩子系列AOI(DEF)","");
		add("DRAOI009", "com.renvevex.ims.iot.driver.aoi.jutze.def1.Service", "矩子系列AOI(DEF1)","");
		add("DRAOI010", "com.renvevex.ims.iot.driver.aoi.jutze.detaildata.Service", "矩子系列AOI(DETAILDATA)","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI010_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI010_demo.zip");
		add("DRAOI011", "com.renvevex.ims.iot.driver.aoi.jutze.msdata.Service", "矩子系列AOI(MSDATA)","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI011_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI011_demo.zip");
		add("DRAOI012", "com.renvevex.ims.iot.driver.aoi.jutze.std.Service", "矩子系列AOI(STD)","");
		add("DRAOI013", "com.renvevex.ims.iot.driver.aoi.kohyoung.def.Service", "KOHYOUNG(高永) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI013_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI013_demo.zip");
		add("DRAOI014", "com.renvevex.ims.iot.driver.aoi.magicray.def.Service", "MAGIC-ray(明锐) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI014_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI014_demo.zip");
		add("DRAOI015", "com.renvevex.ims.iot.driver.aoi.mirtec.def.Service", "MIRTEC(美陆) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI015_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI015_demo.zip");
		// This display name repeats the one on DRAOI015 above; the entries differ only by code and
		// driver class.
		add("DRAOI016", "com.renvevex.ims.iot.driver.aoi.mirtec.mv7xi.Service", "MIRTEC(美陆) AOI","");
		add("DRAOI017", "com.renvevex.ims.iot.driver.aoi.omron.def.Service", "OMRON(欧姆龙) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI017_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI017_demo.zip");
		add("DRAOI018", "com.renvevex.ims.iot.driver.aoi.omron.rns.Service", "OMRON(欧姆龙)RNS AOI","");
		add("DRAOI019", "com.renvevex.ims.iot.driver.aoi.omron.rns2.Service", "OMRON(欧姆龙)RNS2 AOI","");
		add("DRAOI020", "com.renvevex.ims.iot.driver.aoi.omron.rns3.Service", "OMRON(欧姆龙)RNS3 AOI","");
		add("DRAOI021", "com.renvevex.ims.iot.driver.aoi.omron.s500.Service", "OMRON(欧姆龙)S500 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI021_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI021_demo.zip");
		// This class name has no model subpackage between the category package and Service.
		add("DRAOI022", "com.renvevex.ims.iot.driver.aoi.renvevex.Service", "盘古PARMI AOI","");
		add("DRAOI023", "com.renvevex.ims.iot.driver.aoi.parmi.xceed.Service", "PARMI AOI","");
		add("DRAOI024", "com.renvevex.ims.iot.driver.aoi.pemtron.def.Service", "PEMTRON(奔创) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI024_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI024_demo.zip");
		add("DRAOI025", "com.renvevex.ims.iot.driver.aoi.saki.bf10d.Service", "SAKI-BF10D AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI025_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI025_demo.zip");
		add("DRAOI026", "com.renvevex.ims.iot.driver.aoi.shenzhou.Service", "神州数码 AOI","");
		add("DRAOI027", "com.renvevex.ims.iot.driver.aoi.tri.def.Service", "TRI(德律) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI027_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI027_demo.zip");
		add("DRAOI028", "com.renvevex.ims.iot.driver.aoi.tri.v7500sfc.Service", "TRI(德律)-7500 AOI","");
		// DRAOI029 to DRAOI031 share one display name but each names a different driver class.
		add("DRAOI029", "com.renvevex.ims.iot.driver.aoi.tri.v7700sfc.Service", "TRI(德律)-7700/7710/7007 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI029_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI029_demo.zip");
		add("DRAOI030", "com.renvevex.ims.iot.driver.aoi.tri.v7700sfconpanel.Service", "TRI(德律)-7700/7710/7007 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI030_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI030_demo.zip");
		add("DRAOI031", "com.renvevex.ims.iot.driver.aoi.tri.v7700sfctws.Service", "TRI(德律)-7700/7710/7007 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI031_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI031_demo.zip");
		// Like DRSMT033, this entry names a class sitting directly in its parent package rather
		// than a nested Service. Its display name duplicates DRAOI028.
		add("DRAOI032", "com.renvevex.ims.iot.driver.aoi.tri.TrService", "TRI(德律)-7500 AOI","");
		add("DRAOI033", "com.renvevex.ims.iot.driver.aoi.vi.def.Service", "VI系列 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI033_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI033_demo.zip");
		add("DRAOI034", "com.renvevex.ims.iot.driver.aoi.yamaha.messtd.Service", "YAMAHA(雅马哈) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI034_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI034_demo.zip");
		add("DRAOI035", "com.renvevex.ims.iot.driver.aoi.yamaha.messtd2.Service", "YAMAHA(雅马哈) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI035_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI035_demo.zip");
		add("DRAOI036", "com.renvevex.ims.iot.driver.aoi.yamaha.v3sample.Service", "YAMAHA(雅马哈) AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI036_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI036_demo.zip");
		add("DRAOI037", "com.renvevex.ims.iot.driver.aoi.zhx.def.Service", "振华兴系列AOI","");
		add("DRAOI038", "com.renvevex.ims.iot.driver.aoi.zhx.def1.Service", "振华兴系列AOI","");
		add("DRAOI039", "com.renvevex.ims.iot.driver.aoi.mirtec.mv6omni.Service", "MIRTEC(美陆) mv-6 AOI","","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI039_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/aoi/DRAOI039_demo.zip");


		// A single entry stands in the DREIO group, and its driver class sits directly in the eio
		// package.
		add("DREIO001", "com.renvevex.ims.iot.driver.eio.Service", "EIO","");


		// In this group, the display names say Modbus. Numbering runs per prefix, not per group,
		// so the switch, meter, sensor, alarm and PLC entries each start from 001 within their own
		// prefix.
		add("DRSWITCH001", "com.renvevex.ims.iot.driver.electricswitch.odot.Service", "光电开关(modbus协议)","");
		add("DRMETER001", "com.renvevex.ims.iot.driver.energymeter.odot.Service", "智能电表(modbus协议)","");
		add("DRSENSOR001", "com.renvevex.ims.iot.driver.sensor.pressure.odot.Service", "压力传感器(modbus协议)","");
		add("DRSENSOR002", "com.renvevex.ims.iot.driver.sensor.temperature.odot.Service", "温湿度传感器(modbus协议)","");
		// DRMETER002 continues the DRMETER numbering after DRMETER001 above, even though its
		// driver lives in a different package.
		add("DRMETER002", "com.renvevex.ims.iot.driver.watermeter.odot.Service", "智能水表(modbus协议)","");
		add("DRALARM001", "com.renvevex.ims.iot.driver.alarmlamp.odot.Service", "智能报警灯(modbus协议)","");
		add("DRPLC001", "com.renvevex.ims.iot.driver.plc.omron.odot.Service", "欧姆龙PLC演示(modbus协议)","");

		// These three entries each take a prefix of their own with number 001, and all use the
		// four-argument form.
		add("DRELEVATOR001", "com.renvevex.ims.iot.driver.elevator.mitsubishi.Service", "三菱电梯","");
		add("DROEE001", "com.renvevex.ims.iot.driver.oee.Service", "OEE","");
		add("DRIBOX001", "com.renvevex.ims.iot.driver.ibox.Service", "IBOX","");

		// The DRREFLOW block runs from 001 to 006, and none of its entries passes a manual or demo
		// path.
		add("DRREFLOW001", "com.renvevex.ims.iot.driver.reflow.jt.AS800.Service", "JT(劲拓AS800) REFLOW","");
		add("DRREFLOW002", "com.renvevex.ims.iot.driver.reflow.jt.def.Service", "JT(劲拓) REFLOW","");
		add("DRREFLOW003", "com.renvevex.ims.iot.driver.reflow.jt.KTH1202N.Service", "JT(劲拓) REFLOW KTH-1202-N","");
		add("DRREFLOW004", "com.renvevex.ims.iot.driver.reflow.kic.def.Service", "KIC温测系统","");
		add("DRREFLOW005", "com.renvevex.ims.iot.driver.reflow.rd.SER701A.Service", "RD(日东) REFLOW","");
		add("DRREFLOW006", "com.renvevex.ims.iot.driver.reflow.vitronics.def.Service", "Vitronics REFLOW","");

		// The two serial-port entries differ by subpackage, auto versus manual, which their
		// display names echo.
		add("DRRXTX001", "com.renvevex.ims.iot.driver.rxtx.auto.Service", "串口驱动(自动)","");
		add("DRRXTX002", "com.renvevex.ims.iot.driver.rxtx.manual.Service", "串口驱动(手动)","");

		// This is the only DRSOPR entry.
		add("DRSOPR001", "com.renvevex.ims.iot.driver.solderprint.mpm.camx.Service", "MPM CAMX","");

		// DRLB001 to DRLB006 and the four entries after them keep their resources under
		// driver/other/, whatever their prefix. Each still names its files after its own code.
		add("DRLB001", "com.renvevex.ims.iot.driver.lb.attached.Service", "附属工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB001_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB001_demo.zip");
		add("DRLB002", "com.renvevex.ims.iot.driver.lb.gm.Service", "通用工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB002_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB002_demo.zip");
		add("DRLB003", "com.renvevex.ims.iot.driver.lb.inandout.Service", "进出采集工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB003_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB003_demo.zip");
		add("DRLB004", "com.renvevex.ims.iot.driver.lb.pack.Service", "包装工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB004_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB004_demo.zip");
		add("DRLB005", "com.renvevex.ims.iot.driver.lb.qc.Service", "QC工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB005_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB005_demo.zip");
		add("DRLB006", "com.renvevex.ims.iot.driver.lb.trans.Service", "转换工序过站演示驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB006_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRLB006_demo.zip");
        // These lines are indented with spaces rather than tabs, which has no effect on behaviour.
        // DRCIM001 and DREUR001 pass both a manual and a demo archive.
        add("DRCIM001", "com.renvevex.ims.iot.driver.panacim.Service", "PANACIM","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRCIM001_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DRCIM001_demo.zip");
        add("DREUR001", "com.renvevex.ims.iot.driver.europlacer.Service", "优而备智贴片机驱动","","com/renvevex/ims/iot/dbinit/resource/driver/other/DREUR001_manual.docx","com/renvevex/ims/iot/dbinit/resource/driver/other/DREUR001_demo.zip");
        // DRFUJI001 and DRFUJI002 pass a manual but null for the demo archive. DRFUJI001's class
        // is in a different package from DRSMT036's, despite the matching last segments, so they
        // are separate drivers.
        add("DRFUJI001", "com.renvevex.ims.iot.driver.fuji.oraclemco.Service", "FUJI_DB(中央服务器驱动)","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRFUJI001_manual.docx",null);
        add("DRFUJI002", "com.renvevex.ims.iot.driver.fuji.nxt.Service", "FUJI_XT(线体驱动)","","com/renvevex/ims/iot/dbinit/resource/driver/other/DRFUJI002_manual.docx",null);
	}
}
