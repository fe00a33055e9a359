package com.renvevex.ims.fa.core.assertion;

import com.renvevex.ims.fa.core.exception.SystemException;

import org.apache.commons.lang3.StringUtils;

/**
 * Same checks as BusinessAssertion, but a failure throws SystemException. The class a caller picks
 * decides which exception type it sees.
 */
public class SystemAssertion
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
			throw new SystemException(msg);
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
		// The cause is passed through, so the original stack trace stays attached to the thrown
		// exception.
		if (bool)
		{
			throw new SystemException(msg, cause);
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
			throw new SystemException(msg);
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
			throw new SystemException(msg, cause);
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
		// Null, empty and whitespace-only strings count as blank and pass. Any other string fails.
		if (StringUtils.isNotBlank(str))
		{
			throw new SystemException(msg);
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
			throw new SystemException(msg, cause);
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
		// Null, "" and whitespace-only strings all fail. A string with a visible character passes.
		if (StringUtils.isBlank(str))
		{
			throw new SystemException(msg);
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
			throw new SystemException(msg, cause);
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
		if (obj != null)
		{
			throw new SystemException(msg);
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
			throw new SystemException(msg, cause);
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
		// Only null fails. Empty strings and empty collections pass.
		if (obj == null)
		{
			throw new SystemException(msg);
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
			throw new SystemException(msg, cause);
		}
	}
}
