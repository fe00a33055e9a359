/*
 * Contract with a single method, getGp002, which supplies a collection of strings.
 */
package com.renvevex.ims.fa.web.util;

import java.util.Collection;

public interface SystemPolicy {

    Collection<String> getGp002();

}
