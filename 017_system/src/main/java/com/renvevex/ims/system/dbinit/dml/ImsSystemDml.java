/*
 * Registers the platform's system entries through the six-argument add inherited from
 * BaseImsSystemDml, one call per system, in the order written. Each call passes a short code, a
 * display name, an integer, an icon class, a hex colour and the flag "y".
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsSystemDml;

@DbMetaData
public class ImsSystemDml extends BaseImsSystemDml {
    public ImsSystemDml() {
        // The arguments are code "bs", name, 10, icon class, colour and "y". Across the calls the
        // integer rises by 5 from 10 to 60.
        this.add(
            "bs",
            "制造运营基础平台",
            10,
            "pg-icon-bs",
            "#00a0e9",
            "y"
        );
        this.add(
            "sup",
            "供应商标签管理系统",
            15,
            "pg-icon-gongyingshangmenhu1",
            "#35486d",
            "y"
        );
        this.add(
            "wms",
            "仓库管理系统",
            20,
            "pg-icon-cangkuguanli",
            "#c19984",
            "y"
        );
        this.add(
            "qc",
            "质量控制系统",
            25,
            "pg-icon-zhiliangguanli",
            "#8ba955",
            "y"
        );
        this.add(
            "mes",
            "制造执行系统",
            30,
            "pg-icon-MES2",
            "#73be87",
            "y"
        );
        this.add(
            "eam",
            "企业资产管理系统",
            35,
            "pg-icon-EAM1",
            "#425991",
            "y"
        );
        this.add(
            "iot",
            "设备联网平台",
            40,
            "pg-icon-IOT2",
            "#987853",
            "y"
        );
        this.add(
            "smt",
            "电子信息行业套件",
            45,
            "pg-icon-smt1",
            "#5e9b5d",
            "y"
        );
        this.add(
            "mas",
            "机加装备行业套件",
            50,
            "pg-icon-mas1",
            "#399982",
            "y"
        );
        this.add(
            "pcb",
            "PCB行业套件",
            55,
            "pg-icon-pcb1",
            "#4c8c3a",
            "y"
        );
        // This call reuses the icon class "pg-icon-pcb1" from the pcb entry above.
        this.add(
            "pls",
            "注塑行业套件",
            60,
            "pg-icon-pcb1",
            "#8ba955",
            "y"
        );
        // The system entry takes 100, which leaves a gap after the 60 of the last suite entry.
        this.add(
                "system",
                "工软技术平台",
                100,
                "pg-icon-xitongguanli1",
                "#35486d",
                "y"
            );
    }
}
