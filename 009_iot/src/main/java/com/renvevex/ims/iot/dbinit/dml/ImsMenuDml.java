/*
 * Builds the IoT module's menu tree in code and registers each entry through the inherited add.
 * Every MenuDto carries its own code and its parent's code, so the entries form a tree. iot1000 is
 * the root, iot1010, iot2010 and iot2020 are groups under it, and the pages sit under those
 * groups. Group entries use kind m with no path, while pages use kind i with a route or a class
 * name. Each page then gets authorities, either a whole model class or specific actions on model
 * subpaths or routes.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMenuDml;
import com.renvevex.ims.fa.web.util.MenuDto;
import com.renvevex.ims.iot.model.IotAnalyzeDriverModel;
import com.renvevex.ims.iot.model.IotCollectModel;
import com.renvevex.ims.iot.model.IotDevBrandModel;
import com.renvevex.ims.iot.model.IotDevCmdTempModel;
import com.renvevex.ims.iot.model.IotDevCmdTestModel;
import com.renvevex.ims.iot.model.IotDevDriverModel;
import com.renvevex.ims.iot.model.IotDevModel;
import com.renvevex.ims.iot.model.IotDevModelModel;
import com.renvevex.ims.iot.model.IotDevTypeModel;
import com.renvevex.ims.iot.model.IotIndustryModel;
import com.renvevex.ims.iot.model.IotMessageModel;
import com.renvevex.ims.iot.model.IotParamModel;

@DbMetaData // 菜单此表数据需要通过javaCode维护
public class ImsMenuDml extends BaseImsMenuDml {

    public ImsMenuDml() {
        // One variable is reused for every entry, so each MenuDto must be passed to add before the
        // next assignment or it is lost.
        MenuDto menuDto = null;

        menuDto = new MenuDto("iot1000", 40, "设备联网平台", "m", "", "pg-icon-IOT2", true, true, true, "iot", "");
        add(menuDto);

        menuDto = new MenuDto("iot1010", 1, "基础资料维护", "m", "", "", true, true, true, "iot", "iot1000");
        add(menuDto);

        // A page code is its parent code plus a suffix that matches its sort order. For example,
        // iot1010.12 has order 12 under iot1010. Every entry here uses iot as its module.
        menuDto = new MenuDto("iot1010.01", 1, "IoT行业维护", "i", "iot/iotIndustry", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotIndustryModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.03", 3, "IoT设备分类维护", "i", "iot/iotDevType", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevTypeModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.06", 6, "IoT设备品牌维护", "i", "iot/iotDevBrand", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevBrandModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.09", 9, "IoT设备驱动维护", "i", "iot/iotDevDriver", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevDriverModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.12", 12, "IoT设备型号维护", "i", "iot/iotDevModel", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevModelModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.15", 15, "IoT设备信息维护", "i", "iot/iotDev", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.18", 18, "IoT服务组件维护", "i", "iot/iotAnalyzeDriver", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotAnalyzeDriverModel.class);
        add(menuDto);

        menuDto = new MenuDto("iot1010.21", 21, "IoT指令模板维护", "i", "iot/iotDevCmdTemp", "", true, false, false, "iot", "iot1010");
        menuDto.addAuthority(IotDevCmdTempModel.class);
        add(menuDto);

        // The groups are ordered among themselves by the second argument: iot1010 at 1, iot2010 at
        // 3 and iot2020 at 6, all under iot1000.
        menuDto = new MenuDto("iot2010", 3, "配置及监控", "m", "", "", true, true, true, "iot", "iot1000");
        add(menuDto);

        menuDto = new MenuDto("iot2010.01", 1, "IoT参数维护", "i", "iot/iotParam", "", true, false, false, "iot", "iot2010");
        // The parameter page turns off org and report support. It then grants select and modify
        // separately against the model's /select and /update subpaths instead of the whole class.
        menuDto.setSupportOrg(false);
        menuDto.setSupportReport(false);
        menuDto.addAuthority("select", IotParamModel.class, "/select");
        menuDto.addAuthority("modify", IotParamModel.class, "/update");
        add(menuDto);

        menuDto = new MenuDto("iot2010.03", 3, "IoT采集端维护", "i", "iot/iotCollect", "", true, false, false, "iot", "iot2010");
        menuDto.addAuthority(IotCollectModel.class);
        // These select grants add model subpaths on top of the class-wide grant on the previous
        // line.
        menuDto.addAuthority("select", IotCollectModel.class, "/getDriverConfigDesc");
        menuDto.addAuthority("select", IotCollectModel.class, "/getDriverAtts");
        add(menuDto);

        // 采集程序标识用于身份认证后提交联网数据或配置采集信息采用
        menuDto = new MenuDto("iot2010.06", 6, "IoT采集端联网维护", "i", "com.renvevex.ims.cs.app.iot.IotCollectModule", "", false, false, true, "iot", "iot2010");
        // This entry points at a Java class rather than a web route and uses a different set of
        // flags. Its grants name IotController routes directly, granting select on uploadMessage
        // and saveCollectParams.
        menuDto.addAuthority("select", ".");
        menuDto.addAuthority("select", "iot/uploadMessage");
        menuDto.addAuthority("select", "iot/saveCollectParams");
        menuDto.setSupportOrg(false);
        add(menuDto);

        menuDto = new MenuDto("iot2010.09", 9, "IoT采集端监控", "i", "iot/iotCollectMonitor", "", true, false, false, "iot", "iot2010");
        // Both routes match the monitor query endpoints in IotController.
        menuDto.addAuthority("select", "iot/getCollectMonitorData");
        menuDto.addAuthority("select", "iot/getDevMonitorData");
        add(menuDto);

        menuDto = new MenuDto("iot2010.12", 12, "IoT设备调试", "i", "iot/iotDevDebug", "", true, false, false, "iot", "iot2010");
        // The class grant is limited to the listed actions. The extra subpaths are split into
        // select for lookups and submit for /postDevCmd.
        menuDto.addAuthority(IotDevCmdTestModel.class, "select", "export", "reportma");
        menuDto.addAuthority("select", IotDevCmdTestModel.class, "/getMessageId");
        menuDto.addAuthority("select", IotDevCmdTestModel.class, "/getDevCmdTempList");
        menuDto.addAuthority("select", IotDevCmdTestModel.class, "/getDevCmdTempData");
        menuDto.addAuthority("submit", IotDevCmdTestModel.class, "/postDevCmd");
        add(menuDto);

        menuDto = new MenuDto("iot2020", 6, "报表管理", "m", "", "", true, true, true, "iot", "iot1000");
        add(menuDto);

        // The message query page is the only entry under the report group, and it takes the
        // class-wide grant for IotMessageModel.
        menuDto = new MenuDto("iot2020.01", 1, "IoT消息查询", "i", "iot/iotMessage", "", true, false, false, "iot", "iot2020");
        menuDto.addAuthority(IotMessageModel.class);
        add(menuDto);

    }

}
