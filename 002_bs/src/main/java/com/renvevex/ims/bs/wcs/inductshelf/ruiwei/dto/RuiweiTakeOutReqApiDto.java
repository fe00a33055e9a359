/*
 * Request body carrying the shared shelf and operator fields plus issue_color and an issue_list of
 * RuiweiSingleInfoReqApiDto entries; the controller binds it for push_issue_list and its /error/
 * variant.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-出库请求
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiTakeOutReqApiDto extends RuiweiBaseReqApiDto implements Serializable {

    /**
     * 站台显示颜色
     */
    @JsonProperty("issue_color")
    private Integer issueColor;

    /**
     * 站台取料表
     */
    @JsonProperty("issue_list")
    private List<RuiweiSingleInfoReqApiDto> issueList;

    /**
     * 初始化对象
     */
    @SuppressWarnings("unused")
    public RuiweiTakeOutReqApiDto() {
        super();
    }

    /**
     * 初始化对象
     *
     * @param shelfId shelf id
     * @param opName operator name
     */
    @SuppressWarnings("all")
    public RuiweiTakeOutReqApiDto(String shelfId, String opName) {
        // Sets only the inherited fields; issue_color and issue_list stay null until their setters
        // are called.
        super(shelfId, opName);
    }

    public Integer getIssueColor() {
        return issueColor;
    }

    /**
     * The color is a boxed Integer, so an unset color stays null and is dropped from the JSON
     * instead of being sent as 0.
     */
    public void setIssueColor(Integer issueColor) {
        this.issueColor = issueColor;
    }

    public List<RuiweiSingleInfoReqApiDto> getIssueList() {
        return issueList;
    }

    public void setIssueList(List<RuiweiSingleInfoReqApiDto> issueList) {
        this.issueList = issueList;
    }

    @Override
    public String toString() {
        // The reflection builder includes the inherited shelfId and opName along with the issue
        // color and list.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
