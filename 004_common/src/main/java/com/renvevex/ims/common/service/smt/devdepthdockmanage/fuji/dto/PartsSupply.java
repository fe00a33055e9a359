/*
 * Carries one supply message as a mutable bean with no logic: a queue number and async flag,
 * message identity and time, target line, machine and slot, the part and reel, permission and
 * verify strings, and tray details. Every field starts null. Unlike FujiDBCommandParamBD, the slot
 * and tray values here are Strings, so a caller moving data between the two must convert them and
 * handle nulls itself.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接 富士 『 补料 』
 *
 */
public class PartsSupply {



    /**
     * fuji设备队列序号
     */
    private Long devQueueInc;

    /**
     * 是否异步
     */
    private String async;

    /**
     * eventName
     */
    private String eventName;

    /**
     * message编号
     */
    private Integer seqId;

    /**
     * message发送时刻
     */
    private String time;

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
     * Group
     */
    private String groupNo;

    /**
     * Slot
     */
    private String slotNo;

    /**
     * subslot
     */
    private String subSlotNo ;

    /**
     * component
     */
    private String partType;

    /**
     * partcode
     */
    private String partNo;

    /**
     * 批次号
     */
    private String reelId;

    /**
     * manual permission
     */
    private String manualPermission;

    /**
     * verify type
     */
    private String verifyType;

    /**
     * x盘数量
     */
    private String trayCount;

    /**
     * 盘x坐标
     */
    private String trayX;

    /**
     * 盘y坐标
     */
    private String trayY;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    public String getAsync() {
        return async;
    }

    public void setAsync(String async) {
        this.async = async;
    }

    /**
     * seqId is the only Integer field here, and it is null until set.
     */
    public Integer getSeqId() {
        return seqId;
    }

    public void setSeqId(Integer seqId) {
        this.seqId = seqId;
    }

    /**
     * time is returned as the String that was set; no date format is parsed or checked here.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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
     * moduleNo, stageNo, groupNo, slotNo and subSlotNo are Strings, so values such as "01" and "1"
     * stay distinct and no numeric range is checked.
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

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getSlotNo() {
        return slotNo;
    }

    public void setSlotNo(String slotNo) {
        this.slotNo = slotNo;
    }

    public String getSubSlotNo() {
        return subSlotNo;
    }

    public void setSubSlotNo(String subSlotNo) {
        this.subSlotNo = subSlotNo;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    /**
     * reelId and partNo are stored independently; nothing here ties a reel to its part.
     */
    public String getReelId() {
        return reelId;
    }

    public void setReelId(String reelId) {
        this.reelId = reelId;
    }

    /**
     * manualPermission and verifyType are free Strings; no set of allowed values is enforced.
     */
    public String getManualPermission() {
        return manualPermission;
    }

    public void setManualPermission(String manualPermission) {
        this.manualPermission = manualPermission;
    }

    public String getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(String verifyType) {
        this.verifyType = verifyType;
    }

    /**
     * trayCount, trayX and trayY are also Strings. Converting them to numbers, for example "3" to
     * 3, is left to the caller, which must handle null and non-numeric text.
     */
    public String getTrayCount() {
        return trayCount;
    }

    public void setTrayCount(String trayCount) {
        this.trayCount = trayCount;
    }

    public String getTrayX() {
        return trayX;
    }

    public void setTrayX(String trayX) {
        this.trayX = trayX;
    }

    public String getTrayY() {
        return trayY;
    }

    public void setTrayY(String trayY) {
        this.trayY = trayY;
    }

    /**
     * eventName is returned as set; nothing here checks it against any list of event names.
     */
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
