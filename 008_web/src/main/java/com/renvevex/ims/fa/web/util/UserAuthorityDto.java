/*
 * Holds one user's code and two nested authority maps: URL authorities and menu authorities. The
 * getters return the live ConcurrentHashMap instances, so callers fill and read them in place.
 * Only the outer maps are concurrent; the inner maps and sets are whatever callers store. toString
 * prints all fields by reflection in multi-line style.
 */
package com.renvevex.ims.fa.web.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class UserAuthorityDto {

    private final String userCode;

    private Map<String, Map<String, Set<String>>> urlAuthorityMap = new ConcurrentHashMap<>();

    private Map<String, Map<String, Set<String>>> menuAuthorityMap = new ConcurrentHashMap<>();

    public UserAuthorityDto(final String userCode) {
        this.userCode = userCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public Map<String, Map<String, Set<String>>> getUrlAuthorityMap() {
        return urlAuthorityMap;
    }

    public Map<String, Map<String, Set<String>>> getMenuAuthorityMap() {
        return menuAuthorityMap;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
