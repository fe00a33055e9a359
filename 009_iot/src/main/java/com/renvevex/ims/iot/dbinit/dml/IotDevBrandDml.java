/*
 * Seeds the device brand list: the constructor makes sixty-two calls to the inherited
 * three-argument add, one per brand, each passing a B-prefixed four-digit code, a Chinese-script
 * name and a Latin-script name. Several brands use the same text for both names, such as Juki,
 * Saki, JVC and ASM.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.iot.util.BaseIotDevBrandDml;

/**
 * 设备品牌数据
 * 
 */
@DbMetaData
public class IotDevBrandDml extends BaseIotDevBrandDml {

    /**
     * 构造函数
     */
    public IotDevBrandDml() {
        // Each call passes a brand code followed by two names. Codes must stay unique but are not
        // listed in order: B0040 sits after B0028, and B0032 and B0037 appear further down. B0001
        // through B0062 are all taken, so the next new brand would use B0063.
        add("B0001", "示例", "Exemplar");
        add("B0002", "索尼", "Sony");
        add("B0003", "富士", "Fuji");
        add("B0004", "雅马哈", "Yamaha");
        // The same text is passed in both name slots when a brand has no separate Chinese-script
        // name.
        add("B0005", "Juki", "Juki");
        add("B0006", "西门子", "Siemens");
        add("B0007", "三星", "Samsung");
        add("B0008", "环球", "Universal");
        add("B0009", "安捷伦", "Agilent");
        add("B0010", "奥宝", "Orbotech");
        add("B0011", "美陆", "Mirtec");
        add("B0012", "欧姆龙", "Omron");
        add("B0013", "神州视觉", "Aleader");
        add("B0014", "Saki", "Saki");
        add("B0015", "安维普", "VP");
        add("B0016", "德天", "DT");
        add("B0017", "振华兴", "Vcta");
        add("B0018", "福信光电", "Tek");
        add("B0019", "明富", "MF");
        add("B0020", "科隆威", "Folungwin");
        add("B0021", "JVC", "JVC");
        add("B0022", "VI", "VI");
        add("B0023", "泰瑞达", "Tcradync");
        add("B0024", "荣立", "Eiritsu");
        add("B0025", "松下", "Panasonic");
        add("B0026", "飞利浦", "Philips");
        add("B0027", "德侓", "TRI");
        add("B0028", "ASM", "ASM");
        // Brands are written out of code order, so anything that relies on order should sort by
        // code rather than by position in this list.
        add("B0040", "韩华", "HM");
        add("B0029", "易通", "YT");
        add("B0030", "中禾旭", "ZHX");
        add("B0031", "赫立", "Holly");
        add("B0033", "劲拓", "JT");
        add("B0035", "科样", "Kohyoung");
        add("B0034", "矩子", "JUTZE");
        add("B0036", "明锐", "Magic-ray");
        add("B0038", "奔创", "Pemtron");
        add("B0039", "思泰克", "Sinictek");
        add("B0032", "CKD", "CKD");
        add("B0041", "神州数码", "ShenZhou");
        add("B0042", "三菱", "Mitsubishi");
        add("B0043", "KIC", "KIC");
        add("B0044", "日东", "RD");
        add("B0045", "伟创力", "Vitronics");
        add("B0046", "MPM", "MPM");
        add("B0037", "PARMI", "PARMI");
        add("B0047", "镭晨", "MAKER-RAY");
        add("B0048", "中诺", "CHINO");
        add("B0049", "DEK", "DEK");
        add("B0050", "GKG", "GKG");
        add("B0051", "德森", "DESEN");
        add("B0052", "ERSA", "ERSA");
        add("B0053", "锐德", "REHM");
        add("B0054", "HELLER", "HELLER");
        add("B0055", "伟凯美", "VCAM");
        add("B0056", "欧普特", "OPTICS");
        add("B0057", "瑞盛", "RASEM");
        add("B0058", "安达", "ANDA");
        add("B0059", "和田古德", "HTGD");
        add("B0060", "日联", "UNICOMP");
        add("B0061", "ALD", "ALD");
        // B0062 is the highest code in use.
        add("B0062", "优而备智", "EUROPLACER");

    }
}
