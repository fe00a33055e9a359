package com.renvevex.ims.fa.core.assertion;

import com.renvevex.ims.fa.core.exception.BusinessException;

import org.apache.commons.lang3.StringUtils;

/**
 * Guards that throw BusinessException with the given message when a check fails and return quietly
 * otherwise. Overloads that take a cause attach it to the exception.
 */
public class BusinessAssertion
{
	/**
	 * 断言为false
	 *
	 * @param bool 布尔值
	 * @param msg  错误的描述
	 */
	public static void isFalse(final boolean bool, final String msg)
	{
		if (bool)
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为false
	 *
	 * @param bool 布尔值
	 * @param msg  错误的描述
	 */
	public static void isFalse(final boolean bool, final String msg, final Throwable cause)
	{
		if (bool)
		{
			throw new BusinessException(msg, cause);
		}
	}

	/**
	 * 断言为true
	 *
	 * @param bool 布尔值
	 * @param msg  错误的描述
	 */
	public static void isTrue(final boolean bool, final String msg)
	{
		if (!bool)
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为true
	 *
	 * @param bool 布尔值
	 * @param msg  错误的描述
	 */
	public static void isTrue(final boolean bool, final String msg, final Throwable cause)
	{
		if (!bool)
		{
			throw new BusinessException(msg, cause);
		}
	}

	/**
	 * 断言为空白字符
	 *
	 * @param str 字符对象
	 * @param msg 错误的描述
	 */
	public static void isBlank(final String str, final String msg)
	{
		// StringUtils treats null, empty and whitespace-only strings as blank, so all three pass
		// here.
		if (StringUtils.isNotBlank(str))
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为空白字符
	 *
	 * @param str 字符对象
	 * @param msg 错误的描述
	 */
	public static void isBlank(final String str, final String msg, final Throwable cause)
	{
		if (StringUtils.isNotBlank(str))
		{
			throw new BusinessException(msg, cause);
		}
	}

	/**
	 * 断言为非空字符
	 *
	 * @param str 字符对象
	 * @param msg 错误的描述
	 */
	public static void isNotBlank(final String str, final String msg)
	{
		// Null, "" and whitespace-only strings such as "  " all fail this check.
		if (StringUtils.isBlank(str))
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为非空字符
	 *
	 * @param str 字符对象
	 * @param msg 错误的描述
	 */
	public static void isNotBlank(final String str, final String msg, final Throwable cause)
	{
		if (StringUtils.isBlank(str))
		{
			throw new BusinessException(msg, cause);
		}
	}

	/**
	 * 断言为空对象
	 *
	 * @param obj 对象
	 * @param msg 错误的描述
	 */
	public static void isNull(final Object obj, final String msg)
	{
		// Only a null reference passes. An empty string or an empty collection still fails.
		if (obj != null)
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为空对象
	 *
	 * @param obj 对象
	 * @param msg 错误的描述
	 */
	public static void isNull(final Object obj, final String msg, final Throwable cause)
	{
		if (obj != null)
		{
			throw new BusinessException(msg, cause);
		}
	}

	/**
	 * 断言为非空对象
	 *
	 * @param obj 对象
	 * @param msg 错误的描述
	 */
	public static void isNotNull(final Object obj, final String msg)
	{
		if (obj == null)
		{
			throw new BusinessException(msg);
		}
	}

	/**
	 * 断言为非空对象
	 *
	 * @param obj 对象
	 * @param msg 错误的描述
	 */
	public static void isNotNull(final Object obj, final String msg, final Throwable cause)
	{
		if (obj == null)
		{
			throw new BusinessException(msg, cause);
		}
	}
}
