/*
 * Carries one report row entirely as text. Its fields are row number, machine name, material area
 * and chute, sub code, tower, level, feeder type, component name and shape, and pickup. Every
 * field is a String and nothing is parsed, so numeric-looking columns keep their original
 * formatting. Nothing is validated, and any unset field stays null.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.dto;

import java.io.Serializable;

/**
 * <pre>
 * <b>描述：</b>report行Data
 * <b>用法：</b>report行Data
 * <b>注意：</b>report行Data
 * </pre>
 */
public class ReportRowDto implements Serializable {

    public static long serialVersionUID = ReportRowDto.class.getName().hashCode();

    /**
     * The row number is held as text, so it compares and sorts as a string, which puts "10" before
     * "9".
     */
    private String rowNumber;
    private String machineName;
    private String materialArea;
    private String materialChute;
    private String subCode;
    private String tower;
    /**
     * The level is kept as given, with no conversion to a number.
     */
    private String level;
    private String feederType;
    private String componentName;
    private String componentShape;
    /**
     * Pickup is stored as raw text like every other column.
     */
    private String pickup;

    public String getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(String rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getMaterialArea() {
        return materialArea;
    }

    public void setMaterialArea(String materialArea) {
        this.materialArea = materialArea;
    }

    public String getMaterialChute() {
        return materialChute;
    }

    public void setMaterialChute(String materialChute) {
        this.materialChute = materialChute;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getTower() {
        return tower;
    }

    public void setTower(String tower) {
        this.tower = tower;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getFeederType() {
        return feederType;
    }

    public void setFeederType(String feederType) {
        this.feederType = feederType;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentShape() {
        return componentShape;
    }

    public void setComponentShape(String componentShape) {
        this.componentShape = componentShape;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

}
