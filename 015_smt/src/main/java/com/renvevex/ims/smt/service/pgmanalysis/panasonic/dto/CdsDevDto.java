/*
 * Serializable holder for one machine entry, carrying a record idnum, machine name, machine number
 * and head number, each set and read only through its own setter and getter.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto;

import java.io.Serializable;

/**
 * 松下DO机型分析辅助DTO
 */
public class CdsDevDto implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = CdsDevDto.class.getName().hashCode();

    /**
     * ID号码
     */
    private String idnum;

    /**
     * 机台名
     */
    private String mcname;

    /**
     * 机台编号
     */
    private Integer mcno;

    /**
     * A boxed Integer like mcno, so it stays null until setHead is called; callers that unbox it
     * must check for null first.
     */
    private Integer head;

    public String getIdnum() {
        return idnum;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public String getMcname() {
        return mcname;
    }

    public void setMcname(String mcname) {
        this.mcname = mcname;
    }

    public Integer getMcno() {
        return mcno;
    }

    public void setMcno(Integer mcno) {
        this.mcno = mcno;
    }

    public Integer getHead() {
        return head;
    }

    public void setHead(Integer head) {
        this.head = head;
    }
}
