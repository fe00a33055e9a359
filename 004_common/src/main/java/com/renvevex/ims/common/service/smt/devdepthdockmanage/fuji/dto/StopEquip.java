/*
 * Mutable bean describing a machine stop for the Fuji equipment: its location down to lane, the
 * target unit (type, position, id), the action and release types, a reason and two identifiers.
 * All fields are Strings that default to null. The getter and setter pairs only store and return
 * references without validation, so any required-field or allowed-value rules belong to the code
 * that fills or reads the bean.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接 富士 『 机台停机 』
 * 
 */
public class StopEquip {

    /**
     * eventName
     */
    private String eventName;

    /**
     * 对象产线
     */
    private String lineName;

    /**
     * 对象机台
     */
    private String machineName;

    /**
     * 模组
     */
    private String moduleNo;

    /**
     * Stage
     */
    private String stageNo;

    /**
     * Lane
     */
    private String laneNo;

    /**
     * 目标单元类型
     */
    private String targetUnitType;

    /**
     * 目标位置
     */
    private String targetUnitPos;

    /**
     * 目标单元ID
     */
    private String targetUnitId;

    /**
     * 动作类型
     */
    private String actionType;

    /**
     * 解除类型
     */
    private String releaseType;

    /**
     * 停机原因
     */
    private String reason;

    /**
     * application id
     */
    private String applicationId;

    /**
     * transaction id
     */
    private String transactionId;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    /**
     * Module, stage and lane are stored as text rather than numbers, so their original formatting
     * is preserved and callers parse them when needed.
     */
    public String getModuleNo() {
        return moduleNo;
    }

    public void setModuleNo(String moduleNo) {
        this.moduleNo = moduleNo;
    }

    public String getStageNo() {
        return stageNo;
    }

    public void setStageNo(String stageNo) {
        this.stageNo = stageNo;
    }

    public String getLaneNo() {
        return laneNo;
    }

    public void setLaneNo(String laneNo) {
        this.laneNo = laneNo;
    }

    /**
     * The three target-unit values are independent strings; nothing here requires them to be set
     * together or to agree with each other.
     */
    public String getTargetUnitType() {
        return targetUnitType;
    }

    public void setTargetUnitType(String targetUnitType) {
        this.targetUnitType = targetUnitType;
    }

    public String getTargetUnitPos() {
        return targetUnitPos;
    }

    public void setTargetUnitPos(String targetUnitPos) {
        this.targetUnitPos = targetUnitPos;
    }

    public String getTargetUnitId() {
        return targetUnitId;
    }

    public void setTargetUnitId(String targetUnitId) {
        this.targetUnitId = targetUnitId;
    }

    /**
     * actionType and releaseType accept any text, because this class enforces no set of allowed
     * values.
     */
    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getReleaseType() {
        return releaseType;
    }

    public void setReleaseType(String releaseType) {
        this.releaseType = releaseType;
    }

    /**
     * Free-text reason, returned exactly as stored and possibly null.
     */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
