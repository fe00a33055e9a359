package com.renvevex.ims.fa.core.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 *
 * 参数对象
 *
 */
public final class Params implements DataRow {
	/**
	 * Values live in a DataRowImpl. The attributes set holds a type code for each lowercased key
	 * and is kept in step by put and remove.
	 */
	@JsonProperty
	private final DataRowImpl value = new DataRowImpl();

	@JsonProperty
	private final Collection<Attribute> attributes = new HashSet<Attribute>();

	public final static String ATTRIBUTES_NODE_NAME = "attributes";

	public final static String VALUE_NODE_NAME = "value";

	public Params() {}

	/**
	 * 通过dataRow创建参数
	 *
	 * @param dataRow 初始的数据
	 */
	public Params(final DataRow dataRow) {
		// Copying goes through put, so types come from the runtime classes of the values, not from
		// the source's attributes.
		this();
		this.addAll(dataRow);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public int getInt(final String paramterCode) {
		return this.value.getInt(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public long getLong(final String paramterCode) {
		return this.value.getLong(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public BigDecimal getNumeric(final String paramterCode) {
		return this.value.getNumeric(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public String getString(final String paramterCode) {
		return this.value.getString(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public Date getDate(final String paramterCode) {
		return this.value.getDate(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public byte[] getBytes(final String paramterCode) {
		return this.value.getBytes(paramterCode);
	}

	/**
	 * 获取数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据项的值
	 */
	@Override
	public Object getObject(final String paramterCode) {
		return this.value.getObject(paramterCode);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setInt(final String paramterCode, final int value) {
		// The int is boxed to Integer and recorded with type "i". setLong records "li".
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setLong(final String paramterCode, final long value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setNumeric(final String paramterCode, final BigDecimal value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setString(final String paramterCode, final String value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setDate(final String paramterCode, final Date value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setBytes(final String paramterCode, final byte[] value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 * @param value 数据项的值
	 */
	@Override
	public Params setObject(final String paramterCode, final Object value) {
		return this.set(paramterCode, value);
	}

	/**
	 * 设置数据表的数据
	 *
	 * @param paramterCode 数据项编码
	 */
	@Override
	public Params setNull(final String paramterCode) {
		// The key stays present with a null value, and its type is recorded as "o".
		return this.set(paramterCode, null);
	}

	/**
	 * 判断数据是否是空的数据
	 *
	 * @param paramterCode 数据项编码
	 * @return 数据是否为空的数据
	 */
	@Override
	public boolean isNull(final String paramterCode) {
		return this.value.isNull(paramterCode);
	}

	/**
	 * 判断数据项是否存在
	 *
	 * @param paramterCode 数据项编码
	 * @return 是否存在
	 */
	@Override
	public boolean exists(final String paramterCode) {
		return this.value.exists(paramterCode);
	}

	/**
	 * 移除数据项
	 *
	 * @param paramterCode 数据项编码
	 * @return 移除的对象
	 */
	@Override
	public Object remove(final String paramterCode) {
		// The type attribute is removed together with the value, so getAttribute returns null for
		// this code afterwards.
		Attribute attribute = getAttribute(paramterCode.toLowerCase());
		if (attribute != null) {
			this.attributes.remove(attribute);
		}
		return this.value.remove(paramterCode);
	}

	/**
	 * 清除参数集合
	 *
	 */
	@Override
	public void clear() {
		// Both collections are cleared so no type entry outlives its value.
		attributes.clear();
		value.clear();
	}

	/**
	 * 返回属性编码的集合
	 *
	 * @return 属性编码的集合
	 */
	@Override
	public Set<String> keySet() {
		return this.value.keySet();
	}

	/**
	 * 返回属性编码与值的集合
	 *
	 * @return 属性编码与值的集合
	 */
	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return this.value.entrySet();
	}

	/**
	 * 遍历数据的接口
	 *
	 * @param action 数据遍历的接口
	 */
	@Override
	public void forEach(final BiConsumer< ? super String, ? super Object> action) {
		this.value.forEach(action);
	}

	/**
	 * 返回的数据属性编码的map集合
	 *
	 * @return 属性编码的map的集合
	 */
	@Override
	public Map<String, Object> asMap() {
		return this.value.asMap();
	}

	/**
	 * 返回集合的大小
	 *
	 * @return 参数数据集合的大小
	 */
	@Override
	public int size() {
		return this.value.size();
	}

	/**
	 * 为空的参数列集合
	 *
	 * @return 参数列集合是否为空的
	 */
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		return this.value.isEmpty();
	}

	/**
	 * 放入方法
	 *
	 * @param paramterCode 数据参数的编码
	 * @param value 参数编码对应的值
	 * @return 数据参数
	 */
	private Object put(final String paramterCode, final Object value) {
		// Keys are lowercased, so "Qty" and "qty" are one entry and the last write wins.
		final String name = paramterCode.toLowerCase();

		// Type codes: Byte, Short and Integer give "i". Long gives "li". Float, Double and
		// BigDecimal give "n". String gives "s", Date "d", byte[] "b" and DataTable "dataTable".
		// Null and any other class give "o".
		if (value instanceof Byte) {
			this.setAttribute(new Attribute(name, "i"));
		} else if (value instanceof Short) {
			this.setAttribute(new Attribute(name, "i"));
		} else if (value instanceof Integer) {
			this.setAttribute(new Attribute(name, "i"));
		} else if (value instanceof Long) {
			this.setAttribute(new Attribute(name, "li"));
		} else if (value instanceof Float) {
			this.setAttribute(new Attribute(name, "n"));
		} else if (value instanceof Double) {
			this.setAttribute(new Attribute(name, "n"));
		} else if (value instanceof BigDecimal) {
			this.setAttribute(new Attribute(name, "n"));
		} else if (value instanceof String) {
			this.setAttribute(new Attribute(name, "s"));
		} else if (value instanceof Date) {
			this.setAttribute(new Attribute(name, "d"));
		} else if (value instanceof byte[]) {
			this.setAttribute(new Attribute(name, "b"));
		} else if (value instanceof DataTable) {
			this.setAttribute(new Attribute(name, "dataTable"));
		} else {
			this.setAttribute(new Attribute(name, "o"));
		}

		return this.value.put(name, value);
	}

	/**
	 * 创建一个参数类型
	 *
	 * @return 创建的参数
	 */
	public static Params create() {
		return new Params();
	}

	/**
	 * 通过dataRow添加数据的方法
	 *
	 * @param dataRow 添加的数据的对象
	 * @return 自身的对象
	 */
	@Override
	public Params addAll(final DataRow dataRow) {
		return this.addMap(dataRow.asMap());
	}

	/**
	 * 通过map添加数据的方法
	 *
	 * @param map 添加的数据的对象
	 * @return 自身的对象
	 */
	@Override
	public Params addMap(final Map< String, ? > map) {
		// Each entry goes through put. When two keys differ only in case, the map's iteration
		// order decides which value is kept.
		map.forEach((k, v) ->
			{
				this.put(k, v);
			});
		return this;
	}

	/**
	 * 通过paramterCode获取attribute的信息
	 *
	 * @param paramterCode 作为查询的关键字符
	 * @return 方法的属性
	 */
	@JsonIgnore
	public Attribute getAttribute(final String paramterCode) {
		// A linear scan by lowercased name. The set holds at most one attribute per name, because
		// setAttribute updates an existing one instead of adding.
		String name = paramterCode.toLowerCase();
		Attribute result = null;
		for (Attribute attribute: this.attributes) {
			if (attribute.getName().equals(name)) {
				result = attribute;
				break;
			}
		}
		return result;
	}

	/**
	 * 设置属性的信息
	 *
	 * @param attribute 设置的属性
	 */
	protected void setAttribute(final Attribute attribute) {
		// An existing attribute keeps its identity and only its type changes, so the set never
		// gains a second entry for the same name.
		Attribute attr = this.getAttribute(attribute.getName());
		if (attr != null) {
			attr.setType(attribute.getType());
		} else {
			this.attributes.add(attribute);
		}
	}

	/**
	 * 设置数据参数编码的值
	 *
	 * @param paramterCode 需要设置的数据参数编码
	 * @param value 设置的参数编码对应的值
	 * @return 返回执行本方法的参数对象
	 */
	private Params set(final String paramterCode, final Object value) {
		this.put(paramterCode, value);
		return this;
	}
}
