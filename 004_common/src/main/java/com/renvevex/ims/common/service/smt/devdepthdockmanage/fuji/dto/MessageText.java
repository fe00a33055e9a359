/*
 * Mutable bean holding one remote message exchanged with the Fuji equipment: where it applies
 * (line, machine, module, stage, lane), the message code, type and text, and two identifiers.
 * Every field is a String that starts as null. Values are set and read only through the plain
 * setters and getters, which do no checks or conversion.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接 富士 『 远程消息 』
 * 
 */
public class MessageText {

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
     * 消息编号
     */
    private String messageCode;

    /**
     * 消息类型
     */
    private String messageType;

    /**
     * 消息内容
     */
    private String message;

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
     * Returns the module number exactly as set. It is kept as text, so leading zeros or
     * non-numeric forms survive and callers must parse it themselves.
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
     * No link between messageCode and messageType is enforced; each is stored independently, so
     * either may be null while the other is set.
     */
    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Returns null unless setTransactionId was called, because nothing here generates an
     * identifier.
     */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
