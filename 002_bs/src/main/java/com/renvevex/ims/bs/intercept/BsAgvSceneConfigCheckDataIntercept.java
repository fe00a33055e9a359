/*
 * Supplies the model code and the lookup query for scene configurations. The query identifies one
 * configuration by organization, scene, RCS type and AGV type. It joins in the scene name, the
 * model name with its cross-floor and cross-building settings, and the organization name.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsAgvSceneConfigCheckDataIntercept extends AbstractCheckDataIntercept {
    @Override
    public String getModelCode() {
        return "bs_agv_scene_config";
    }

    /**
     * All four named parameters must be supplied. The scene join matches on scene_code alone,
     * while the model join also requires the same organization. Left joins keep the configuration
     * even if a scene, model or organization is missing.
     */
    @Override
    public String getSql(DataRow params) {
        return "select bs_agv_scene_config.*,\n" +
                "bs_agv_scene.scene_name,\n" +
                "bs_agv_md.agv_md_name, bs_agv_md.is_cross_floor, bs_agv_md.is_cross_build,\n" +
                "ims_org.org_name \n" +
                "from bs_agv_scene_config\n" +
                "left join bs_agv_scene on bs_agv_scene_config.scene_code = bs_agv_scene.scene_code \n" +
                "left join bs_agv_md on bs_agv_scene_config.agv_md_code = bs_agv_md.agv_md_code and bs_agv_scene_config.org_code = bs_agv_md.org_code \n" +
                "left join ims_org on bs_agv_scene_config.org_code = ims_org.org_code\n" +
                "where bs_agv_scene_config.org_code = :org_code and bs_agv_scene_config.scene_code = :scene_code and bs_agv_scene_config.rcs_type = :rcs_type and bs_agv_scene_config.agv_type = :agv_type ";
    }
}
