/*
 * Cross-checks the IoT seed data. The test gathers the code sets of the type, brand and driver
 * DMLs and of the model DML. It then checks every model row against the type and brand sets, and
 * every row of the model's second DML against the model and driver sets.
 */
package com.renvevex.ims.iot.dbinit.dml;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * IoT 预置数据: 每个设备型号的分类、品牌都是预置过的, 它的每个驱动行都指向一个预置驱动和一个预置型号
 */
class IotDevModelDmlTest {

    @Test
    void everyPresetModelPointsAtPresetTypeBrandAndDrivers() {
        Set<String> types = codes(new IotDevTypeDml(), "dev_type_code");
        Set<String> brands = codes(new IotDevBrandDml(), "dev_brand_code");
        // The driver DML is built with a null argument, and only its code column is read.
        Set<String> drivers = codes(new IotDevDriverDml(null), "dev_driver_code");
        IotDevModelDml models = new IotDevModelDml();
        Set<String> modelCodes = codes(models, "dev_model_code");

        for (ScriptParams model : models.getParams()) {
            String modelCode = model.getString("dev_model_code");
            // The failure message gives the model code and the code that was not found.
            assertTrue(types.contains(model.getString("dev_type_code")), modelCode + " " + model.getString("dev_type_code"));
            assertTrue(brands.contains(model.getString("dev_brand_code")), modelCode + " " + model.getString("dev_brand_code"));
        }
        // Index 1 of getArrayDml is read as the model-driver rows, since the loop takes
        // dev_model_code and dev_driver_code from it. The isEmpty check stops the loop from
        // passing with no rows.
        Dml modelDrivers = models.getArrayDml()[1];
        assertFalse(modelDrivers.getParams().isEmpty());
        for (ScriptParams driver : modelDrivers.getParams()) {
            assertTrue(modelCodes.contains(driver.getString("dev_model_code")), driver.getString("dev_model_code"));
            assertTrue(drivers.contains(driver.getString("dev_driver_code")), driver.getString("dev_driver_code"));
        }
    }

    /**
     * Collects one column's values into a set, so duplicate codes collapse and order is lost.
     */
    private static Set<String> codes(final Dml dml, final String columnCode) {
        return dml.getParams().stream().map(row -> row.getString(columnCode)).collect(Collectors.toSet());
    }
}
