/*
 * Hands out serial codes per rule. For each dn_rule_code it keeps, per organization, an in-memory
 * queue of pre-built codes and takes one per call. When a queue is empty, has never been dated, or
 * the day has changed, it does three things: reads the rule from bs_code_hd, reserves a block of
 * numbers in bs_code_dt keyed by the MD5 of the built prefix, and fills the queue with prefix plus
 * zero-padded number. A lock on the service creates each rule's CodeDto once, and a lock on that
 * CodeDto serializes every refill and take for the rule. getPrefix builds the prefix, and
 * getSeqMaxValue formats the limit shown when a number outgrows its width.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.util.DigestUtils;

public class BsCodeHdInternalService implements BaseCache {
    /** LOGGER */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /** 用于记录Code缓存 */
    private final Map<String, CodeDto> codeCaches = new ConcurrentHashMap<>();

    /** messageHelper */
    @Autowired
    private MessageHelper messageHelper;

    /** MasterDaoHelper */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /** CheckHelper */
    @Autowired
    private CheckHelper checkHelper;
    /** BsOrgPrmService Service */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /** FormatHelper */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 内部使用方法，创建流水号。
     *
     * @param params dnRuleCode
     * @return
     */
    @MasterTransactional(propagation = Propagation.REQUIRES_NEW)
    public String internalCreateCode(final DataRow params) {
        String newCode = "";
        // 业务数据验证
        checkHelper.checkParams(params, "dn_rule_code", 3L);
        // 调整当前日期(只保留到天)
        params.setDate("current_date", masterDaoHelper.getServerDateTime());
        // current_date keeps its time on params so getPrefix can format it. curDate, cut to the
        // day, is what the cache compares.
        Date curDate = CoreUtils.truncateTime(params.getDate("current_date"));
        // 编码获取
        String dnRuleCode = params.getString("dn_rule_code");

        // 获取编码配置DTO信息
        CodeDto codeDto = codeCaches.get(dnRuleCode);
        // Double-checked creation: the second get under the lock stops two threads from each
        // putting their own CodeDto for the same rule. reset takes the same lock.
        if (codeDto == null) {
            synchronized (this) {
                codeDto = codeCaches.get(dnRuleCode);
                if (codeDto == null) {
                    codeDto = new CodeDto(dnRuleCode);
                    // 记录流水号
                    codeCaches.put(codeDto.getDnRuleCode(), codeDto);
                }
            }
        }

        // 流水号(同一个流水号获取类型采用锁)
        synchronized (codeDto) {
            // Rules without org_code share one queue under the key ".". With org_code, each
            // organization gets its own queue.
            String orgCode = ".";
            // 检查编码规则是否存在，同时检查是否包含组织编号
            if (codeDto.getCodeDate() == null) {
                // Until the first refill sets codeDate, the rule is loaded only to learn whether
                // rule_data lists org_code, which decides the queue key before the refill test.
                DataRow queryParams = new DataRowImpl();
                queryParams.setString("model_code", "bs_code_hd");
                queryParams.setLong("check_type", 9);
                queryParams.setString("dn_rule_code", dnRuleCode);
                DataRow codeHdRow = checkHelper.checkData(queryParams);
                List<String> elements = CoreUtils.jsonToObject(codeHdRow.getString("rule_data"), List.class);
                codeDto.setIncludeOrg(elements.contains("org_code"));
            }
            // 如果配置中包含组织编号，则验证组织
            if (codeDto.isIncludeOrg()) {
                checkHelper.checkParams(params, "org_code", 3L);
                orgCode = params.getString("org_code");
            }

            // Must be read before getQueue, which creates a missing queue. noQueue then tells the
            // refill below that this organization is new and must be checked against ims_org.
            boolean noQueue = codeDto.hasNoOrgQueue(orgCode);
            Queue<String> currentQueue = codeDto.getQueue(orgCode);
            // 判断当前日期是否为编码记录日期，如果是日期已经过期，代表隔天，需要清空队列
            if ((currentQueue.isEmpty() || codeDto.getCodeDate() == null || DateTimeUtils.notEqual(curDate, codeDto.getCodeDate()))) {
                // Refill happens when the queue is empty, nothing has been generated yet, or
                // curDate differs from the day of the last refill.
                DataRow updateParams = new DataRowImpl();
                if (!".".equals(orgCode) && noQueue) {
                    // 检查组织是否存在
                    updateParams.setString("model_code", "ims_org");
                    updateParams.setString("org_code", orgCode);
                    updateParams.setLong("check_type", 9);
                    try {
                        checkHelper.checkData(updateParams);
                    } catch (Exception ex) {
                        // Drops the queue just created when the organization check fails, so the
                        // next call for that org is again treated as new and checked.
                        codeDto.removeQueue(orgCode);
                        throw new SystemException(ex.getMessage(), ex);
                    }
                }

                // 获取或生成编码
                String upSql = "update bs_code_hd set updated_date=:current_date where dn_rule_code=:old_dn_rule_code";
                updateParams.clear();
                updateParams.setString("old_dn_rule_code", dnRuleCode);
                updateParams.setDate("current_date", params.getDate("current_date"));
                // Touching the header row comes before reading and advancing bs_code_dt. Zero rows
                // updated means there is no header row for this rule.
                int updateCount = masterDaoHelper.update(upSql, updateParams);
                if (updateCount > 0) {
                    // 更新单据流水需要跟编码HD表进行绑定(保证只取到一条记录)
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("model_code", "bs_code_hd");
                    queryParams.setLong("check_type", 9);
                    queryParams.setString("dn_rule_code", dnRuleCode);
                    DataRow codeHdRow = checkHelper.checkData(queryParams);
                    List<String> elements = CoreUtils.jsonToObject(codeHdRow.getString("rule_data"), List.class);
                    codeDto.setIncludeOrg(elements.contains("org_code"));
                    // 如果包含组织则判断组织是否存在
                    if (codeDto.isIncludeOrg()) {
                        checkHelper.checkParams(params, "org_code", 3L);
                    }
                    // 临时预先生成流水编码
                    int codeBufferSize = bsOrgPrmService.getInt("gp0001", true);

                    // 制定编码统计生成首位
                    String prefixValue = getPrefix(codeHdRow, params);
                    // The counter row is keyed by the MD5 of the whole prefix, so each distinct
                    // prefix has its own counter starting at 1. A date or organization listed in
                    // rule_data therefore gives one counter per date or per org, while a rule with
                    // neither keeps a single counter.
                    String combMd5 = DigestUtils.md5DigestAsHex(prefixValue.getBytes(StandardCharsets.UTF_8));
                    String sql = "select * from bs_code_dt where dn_rule_code=:dn_rule_code and comb_md5=:comb_md5";
                    queryParams.clear();
                    queryParams.setString("dn_rule_code", dnRuleCode);
                    queryParams.setString("comb_md5", combMd5);
                    DataRow dtRow = masterDaoHelper.selectOne(sql, queryParams);
                    // Reserves codeBufferSize numbers. With no counter row, the block is 1..size
                    // and the row is inserted with size. For example, a stored 30 and size 10 give
                    // 31..40, and the row is updated to 40. Numbers still queued when the cache is
                    // cleared are not issued again, since the stored maximum is already past them.
                    long beginMaxValue = 1;
                    long endMaxValue = codeBufferSize;
                    if (dtRow == null) {
                        DataRow dataRow = new DataRowImpl();
                        dataRow.setString("dn_rule_code", dnRuleCode);
                        dataRow.setString("comb_md5", combMd5);
                        dataRow.setLong("sn_max_value", endMaxValue);
                        masterDaoHelper.insertTable("bs_code_dt", dataRow);
                    } else {
                        DataRow dataRow = new DataRowImpl();
                        beginMaxValue = dtRow.getLong("sn_max_value");
                        endMaxValue = beginMaxValue + codeBufferSize;
                        beginMaxValue = beginMaxValue + 1;
                        dataRow.setObject("old_dn_rule_code", dtRow.getObject("dn_rule_code"));
                        dataRow.setObject("old_comb_md5", combMd5);
                        dataRow.setObject("old_sn_max_value", dtRow.getObject("sn_max_value"));
                        dataRow.setLong("sn_max_value", endMaxValue);
                        masterDaoHelper.updateTable("bs_code_dt", dataRow);
                    }

                    // 隔天时清空所有组织的队列，使其按新日期重新生成
                    if (codeDto.getCodeDate() != null && DateTimeUtils.notEqual(curDate, codeDto.getCodeDate())) {
                        // On a day change, every organization's queue for this rule is emptied,
                        // not just the current one. This stops any org from handing out codes
                        // built with the previous date.
                        codeDto.mapQueue.values().forEach(Queue::clear);
                    }
                    // 编码Date更新为当前Date
                    codeDto.setCodeDate(curDate);
                    // An empty sn_bit or sn_bit_type defaults to width 1 and decimal.
                    int sbBit = codeHdRow.existsAndNotEmpty("sn_bit") ? codeHdRow.getInt("sn_bit") : 1;
                    int snBitType = codeHdRow.existsAndNotEmpty("sn_bit_type") ? codeHdRow.getInt("sn_bit_type") : 1;
                    currentQueue.clear();
                    // Types 2, 3 and 4 write the number in radix 16, 32 and 36, lower case as
                    // Long.toString gives it; any other type writes decimal.
                    for (long index = beginMaxValue; index <= endMaxValue; index++) {
                        String seqValue = "";
                        if (snBitType == 2) {
                            seqValue = Long.toString(index, 16);
                        } else if (snBitType == 3) {
                            seqValue = Long.toString(index, 32);
                        } else if (snBitType == 4) {
                            seqValue = Long.toString(index, 36);
                        } else {
                            seqValue = Long.toString(index);
                        }
                        // A number wider than sn_bit fails the call with bs.msg.0001 and the
                        // largest value that fits, e.g. 9999 for width 4 in decimal.
                        if (seqValue.length() > sbBit) {
                            String seqMaxValue = getSeqMaxValue(snBitType, sbBit);
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0001",
                                    new Object[] { checkHelper.getColumnNameAndValue(params, "dn_rule_code"), seqMaxValue }));
                        }
                        // Left-pads with zeros to exactly sbBit characters, e.g. width 4 and value
                        // 31 give prefix + "0031".
                        currentQueue.add(prefixValue + StringUtils.right("00000000000000" + seqValue, sbBit));
                    }
                } else {
                    // Update失败，可能是编RuleCode不存在的，因为在checkParams已经验证一次，大多数情况可能是缓存数据不对的，删除掉
                    codeCaches.remove(dnRuleCode);
                    // The cached CodeDto was dropped just above, so the next call for this rule
                    // rebuilds it from the database.
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] { "dn_rule_code" }));
                }
            }
            // Takes the head of this organization's queue, which holds numbers in the ascending
            // order they were added.
            newCode = currentQueue.poll();
        }
        return newCode;
    }

    /**
     * 清除所有缓存
     */
    public void reset() {
        // Shares the creation lock, so a reset cannot interleave with a CodeDto being created and
        // put.
        synchronized (this) {
            codeCaches.clear();
        }
    }

    /**
     * 格式化流水字段最大值
     *
     * @param snBitType 序列号足位进制
     * @param sbBit 序列号长度
     * @return String
     */
    private String getSeqMaxValue(final int snBitType, final int sbBit) {
        // Maps sn_bit_type to a radix the same way as the generation loop, then returns
        // radix^sbBit - 1 written in that radix. For example, radix 10 and width 4 give 9999, and
        // radix 16 and width 2 give ff.
        int radix = 10;
        if (snBitType == 2) {
            radix = 16;
        } else if (snBitType == 3) {
            radix = 32;
        } else if (snBitType == 4) {
            radix = 36;
        } else {
            radix = 10;
        }
        long val = BigDecimal.valueOf(radix).pow(sbBit).longValue() - 1;
        return Long.toString(val, radix);
    }

    /**
     * 获取流水要生成的前缀，包括前缀、组织、日期
     *
     * @param codeHdRow 编码规则
     * @param params 参数
     * @return String
     */
    private String getPrefix(final DataRow codeHdRow, final DataRow params) {
        // Concatenates the parts named in rule_data in their listed order. Names other than
        // prefix, org_code and the six date patterns add nothing.
        StringBuilder mBuilder = new StringBuilder();
        List<String> elements = CoreUtils.jsonToObject(codeHdRow.getString("rule_data"), List.class);
        elements.forEach(element -> {
            String value = "";
            String dValue = "";
            if ("prefix".equals(element)) {
                value = codeHdRow.getString("prefix");
            } else if ("org_code".equals(element)) {
                value = params.getString("org_code");
            } else if ("YYYYMMDD".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else if ("YYYYMM".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMM");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else if ("YYMMDD".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else if ("YYMD".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMd");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else if ("YYMM".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMM");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else if ("YYM".equals(element)) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyM");
                dValue = sDateFormat.format(params.getDate("current_date"));
            } else {
                value = "";
            }
            // 日期处理
            if (StringUtils.isNotEmpty(dValue)) {
                // A date part is parsed as an int, which drops any leading zero. It is then
                // written in upper-case radix 16, 32 or 36 for date_bit_type 2, 3 or 4, or in
                // decimal otherwise.
                int dateBitType = codeHdRow.existsAndNotEmpty("date_bit_type") ? codeHdRow.getInt("date_bit_type") : 1;
                int intValue = Integer.parseInt(dValue);
                if (dateBitType == 2) {
                    value = Integer.toString(intValue, 16).toUpperCase();
                } else if (dateBitType == 3) {
                    value = Integer.toString(intValue, 32).toUpperCase();
                } else if (dateBitType == 4) {
                    value = Integer.toString(intValue, 36).toUpperCase();
                } else {
                    value = Integer.toString(intValue);
                }
            }
            // Empty parts, such as a blank prefix column, are skipped.
            if (StringUtils.isNotEmpty(value)) {
                mBuilder.append(value);
            }
        });
        return mBuilder.toString();
    }

    /**
     * 内部使用DTO
     */
    private static class CodeDto {
        /** 规则编号 */
        private final String dnRuleCode;
        /** 记录每个组织的队列 */
        private final Map<String, Queue<String>> mapQueue = new ConcurrentHashMap<>();
        /** 记录编码日期 */
        private volatile Date codeDate;
        /** 是否包含组织编号 */
        private boolean includeOrg = false;

        public CodeDto(final String dnRuleCode) {
            super();
            this.dnRuleCode = dnRuleCode;
        }

        public String getDnRuleCode() {
            return dnRuleCode;
        }

        public Date getCodeDate() {
            return codeDate;
        }

        public void setCodeDate(final Date codeDate) {
            this.codeDate = codeDate;
        }

        public boolean isIncludeOrg() {
            return includeOrg;
        }

        public void setIncludeOrg(final boolean includeOrg) {
            this.includeOrg = includeOrg;
        }

        /**
         * 按组织获取队列
         *
         * @param orgCode
         * @return
         */
        public Queue<String> getQueue(final String orgCode) {
            // Called only inside the synchronized(codeDto) block of internalCreateCode, which
            // keeps this get and put from racing.
            Queue<String> queue = mapQueue.get(orgCode);
            if (queue == null) {
                queue = new ConcurrentLinkedQueue<>();
                mapQueue.put(orgCode, queue);
            }
            return queue;
        }

        /**
         * 检查组织队列是否是新的
         *
         * @param orgCode
         * @return
         */
        public boolean hasNoOrgQueue(final String orgCode) {
            return !mapQueue.containsKey(orgCode);
        }

        /**
         * 移除组织队列
         *
         * @param orgCode
         */
        public void removeQueue(final String orgCode) {
            mapQueue.remove(orgCode);
        }

    }

}
