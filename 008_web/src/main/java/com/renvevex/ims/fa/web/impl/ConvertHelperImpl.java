/*
 * Turns loosely typed request data (maps, collections and scalar values) into typed Params,
 * SelectParams condition values and DataTable rows. Each entry point walks the keys of its input.
 * Nested maps become a DataTable or Params through createDataTable and createParams, and those two
 * call each other for deeper nesting. Collections are stored as they are. Scalars go through
 * getRequestValue with a data type taken from a declared attribute, else from the cached model
 * column for the key, else "o". JSON text is read and written with the injected ObjectMapper, and
 * its failures are wrapped in SystemException.
 */
package com.renvevex.ims.fa.web.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.RequestStringTrimConverterImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.AbstractConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConvertHelperImpl extends AbstractConvertHelper {
	
	@Autowired
	private ModelCacheHelper modelCacheHelper;
	@Autowired
	private RequestHelper requestHelper;
	@Autowired
	private ObjectMapper objectMapper;
	/**
	 * Runs after injection, so the request-string converter is registered before any conversion
	 * call can use it.
	 */
	@PostConstruct
	public void init(){
		addRequestTypeConverter(new RequestStringTrimConverterImpl());
	}
	
	
	@Override
	public void convertParams(final Params params) {
		for(String key:params.keySet()){
			Object value=params.getObject(key);
			boolean notNull = value!=null;
			// For a nested map, a declared "dataTable" attribute takes priority; otherwise
			// isParams decides, and a map it does not recognise is stored back unchanged.
			if(notNull && (value instanceof Map)){
				Attribute attribute=params.getAttribute(key);
				if(attribute!=null&&"dataTable".equals(attribute.getType())){
					params.setObject(key, createDataTable((Map)value));
				}else if(isParams(value)){
					params.setObject(key, createParams((Map)value));
				}else{
					params.setObject(key, value);
				}
			}else if(notNull && (value instanceof Collection)){
				params.setObject(key, value);
			}else{
				if (notNull) {
					String destType = null;
					Attribute attribute = params.getAttribute(key);
					if (attribute != null) {
						destType = attribute.getType();
					}
					// The type is resolved in three steps: the declared attribute, then the model
					// column for the key's column code, then the fallback "o". For example, a key
					// with no attribute and no cached column is converted as "o".
					if (destType == null) {
						String columnCode = CoreUtils.getColumnCode(key);
						ModelColumnDto columnDto = modelCacheHelper.getColumn(columnCode);
						if (columnDto != null) {
							destType = CoreUtils.columnTypeToDataType(columnDto.getColumnType());
						}
					}
					if(destType==null){
						destType="o";
					}
					// A value typed "s" keeps its original object. A null value is left untouched
					// here, whereas createParams records it explicitly with setNull.
					if (!"s".equals(destType)) {
						params.setObject(key, getRequestValue(value,destType));
					}
				}
			}
		}
	}

	@Override
	public void convertSelectParams(final SelectParams selectParams) {
		// The ext Params are converted with the same rules as plain Params before the conditions
		// are converted.
		if(selectParams.getExt() != null){
			convertParams(selectParams.getExt());
		}
		for (ConditionGroup conditionGroup : selectParams.getConditionGroups()) {
			for (ColumnCondition columnCondition : conditionGroup.getConditions()) {
				// Lookup uses the suffix column code, and a condition whose column is not in the
				// model cache keeps its raw value.
				String columnCode=CoreUtils.getSuffixColumnCode(columnCondition.getColumnCode());
				ModelColumnDto columnDto = modelCacheHelper.getColumn(columnCode);
				if(columnDto != null){
					// Uses the inherited columnTypeToDataType, not the CoreUtils one used by the
					// other methods.
					String destType=columnTypeToDataType(columnDto.getColumnType());
					if (columnCondition.getValue()!=null && (columnCondition.getValue() instanceof Collection)) {
						// Each element is converted into a new ArrayList and null elements are
						// dropped, so a value list [1, null] becomes a single converted element.
						Collection<Object> valueList = new ArrayList<Object>();
						Collection<?> objectList = (Collection<?>) columnCondition.getValue();
						for (Object value : objectList) {
							if (value != null) {
								valueList.add(getRequestValue(value,destType));
							}
						}
						columnCondition.setValue(valueList);
					} else {
						if (columnCondition.getValue() != null) {
							columnCondition.setValue(getRequestValue(columnCondition.getValue(),destType));
						}
					}
				}
			}
		}
	}

	@Override
	public void convertDataTable(DataTable dataTable) {
		if(dataTable.getExt() != null){
			convertParams(dataTable.getExt());
		}
		for(int index=0;index<dataTable.size();index++){
			DataRow dataRow=dataTable.get(index);
			Set<String> columnCodes = dataRow.keySet();
			for(String columnCode:columnCodes){
				String realColumnCode = CoreUtils.getColumnCode(columnCode);
				// A nested map is replaced only when isDataTable or isParams recognises it; any
				// other map stays in the row as is.
				if(dataRow.existsAndNotNull(columnCode) && (dataRow.getObject(columnCode) instanceof Map)){
					Map<Object, Object> sMap=(Map<Object, Object>)dataRow.getObject(columnCode, Map.class);
					if(isDataTable(sMap)){
						dataRow.setObject(columnCode, createDataTable(sMap));
					}else if(isParams(sMap)){
						dataRow.setObject(columnCode, createParams(sMap));
					}
				}else if(dataRow.existsAndNotNull(columnCode) && (dataRow.getObject(columnCode) instanceof Collection)){
					dataRow.setObject(columnCode, dataRow.getObject(columnCode));
				}else{
					// The type of a column without metadata is resolved once and stored on the
					// table with setColumnAttribute, so later rows reuse it without another cache
					// lookup.
					ColumnAttribute columnAttribute = dataTable.getColumnAttributeByCode(realColumnCode);
					if(columnAttribute == null){
						ModelColumnDto columnDto = modelCacheHelper.getColumn(realColumnCode);
						if(columnDto == null){
							columnAttribute = new ColumnAttribute(realColumnCode,"o");
						}else{
							columnAttribute = new ColumnAttribute(realColumnCode,CoreUtils.columnTypeToDataType(columnDto.getColumnType()));
						}
						dataTable.setColumnAttribute(columnAttribute);
					}
					// Absent or null cells are left as they are.
					if(dataRow.existsAndNotNull(columnCode)){
						dataRow.setObject(columnCode,getRequestValue(dataRow.getObject(columnCode),columnAttribute.getType()));
					}
				}
			}
		}
	}

	/**
	 * Expects an optional "attributes" list of {name, type} maps and an optional "value" map.
	 * Attribute entries that lack a name or a type are ignored, and a repeated name overwrites the
	 * earlier one.
	 */
	public Params createParams(final Map<?, ?> map) {
		Params result = new Params();
		Map<String, Attribute> attributes = new HashMap<String, Attribute>(24);
		if(map.get("attributes")!=null && (map.get("attributes") instanceof Collection)){
			Collection<?> attributeList = (Collection<?>)map.get("attributes");
			for(Object object:attributeList){
				if(object instanceof Map){
					Map<?,?> attributeMap = (Map<?,?>)object;
					if(attributeMap.get("name")!=null && attributeMap.get("type")!=null){
						Attribute attribute = new Attribute(attributeMap.get("name").toString(),attributeMap.get("type").toString());
						attributes.put(attribute.getName(), attribute);
					}
				}
			}
		}
		if(map.get("value")!=null && (map.get("value") instanceof Map)){
			Map<?,?> currentMap = (Map<?,?>)map.get("value");
			for(Object object:currentMap.keySet()){
				String key=object.toString();
				Object value=currentMap.get(key);
				boolean notNull = value!=null;
				if(notNull && (value instanceof Map)){
					Attribute attribute = attributes.get(key);
					if(attribute!=null&&"dataTable".equals(attribute.getType())){
						result.setObject(key, createDataTable((Map)value));
					}else if(isParams(value)){
						result.setObject(key, createParams((Map)value));
					}else{
						result.setObject(key, value);
					}
				}else if(notNull && (value instanceof Collection)){
					result.setObject(key, value);
				}else{
					String destType=null;
					Attribute attribute = attributes.get(key);
					if(attribute!=null){
						destType=attribute.getType();
					}
					if(destType==null){
						String columnCode = CoreUtils.getColumnCode(key);
						ModelColumnDto columnDto = modelCacheHelper.getColumn(columnCode);
						if(columnDto!=null){
							destType=CoreUtils.columnTypeToDataType(columnDto.getColumnType());
						}
					}
					if(destType==null){
						destType="o";
					}
					// Unlike convertParams, "s" values are stored explicitly and null values are
					// recorded with setNull, so each key of the input map ends up in the result.
					if(notNull){
						if(!"s".equals(destType)){
							result.setObject(key, getRequestValue(value,destType));
						}else{
							result.setObject(key, value);
						}
					}else{
						result.setNull(key);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Builds the column metadata from "columns" first, so that row values can be typed by it. A
	 * column without a type defaults to "s". Size and precision go through Integer.parseInt, so a
	 * non-numeric entry throws NumberFormatException.
	 */
	public DataTable createDataTable(final Map<Object, Object> mapData) {
		DataTable dataTable = new DataTable();
		if(mapData.get("columns")!=null && (mapData.get("columns") instanceof Collection)){
			Collection<Object> metaList = (Collection) mapData.get("columns");
			for(Object object:metaList){
				if(object instanceof Map){
					Map<Object, Object> currentMetaMap = (Map<Object, Object>)object;
					if(currentMetaMap.get("name")!=null){
						String dataType ="s";
						if(currentMetaMap.get("type")!=null){
							dataType=currentMetaMap.get("type").toString();
						}
						ColumnAttribute columnAttribute = new ColumnAttribute(currentMetaMap.get("name").toString(),dataType);
						if(currentMetaMap.get("size")!=null){
							columnAttribute.setSize(Integer.parseInt(currentMetaMap.get("size").toString()));
						}
						if(currentMetaMap.get("precision")!=null){
							columnAttribute.setPrecision(Integer.parseInt(currentMetaMap.get("precision").toString()));
						}
						if(currentMetaMap.get("caption")!=null){
							columnAttribute.setCaption(currentMetaMap.get("caption").toString());
						}
						dataTable.setColumnAttribute(columnAttribute);
					}
				}
			}
		}
		if(mapData.get("rows")!=null && (mapData.get("rows") instanceof Collection)){
			Collection<Object> dataList = (Collection<Object>)mapData.get("rows");
			for(Object object:dataList){
				if(object instanceof Map){
					Map<Object, Object> currentDataMap = (Map<Object, Object>)object;
					DataRowImpl currDataRow = new DataRowImpl();
					for(Object name:currentDataMap.keySet()){
						String columnCode = name.toString();
						String realColumnCode = CoreUtils.getColumnCode(columnCode);
						// Nested maps are handled as in createParams, except that isDataTable, not
						// a declared attribute, detects a table.
						if(currentDataMap.get(columnCode)!=null && (currentDataMap.get(columnCode) instanceof Map)){
							Map<Object, Object> sMap=(Map<Object, Object>)currentDataMap.get(columnCode);
							if(isDataTable(sMap)){
								currDataRow.setObject(columnCode, createDataTable(sMap));
							}else if(isParams(sMap)){
								currDataRow.setObject(columnCode, createParams(sMap));
							}else{
								currDataRow.setObject(columnCode, sMap);
							}
						}else if(currentDataMap.get(columnCode)!=null && (currentDataMap.get(columnCode) instanceof Collection)){
							currDataRow.setObject(columnCode,currentDataMap.get(columnCode));
						}else{
							// A column missing from "columns" is typed from the model cache, or as
							// "o", and is added to the table's metadata.
							ColumnAttribute columnAttribute = dataTable.getColumnAttributeByCode(realColumnCode);
							if(columnAttribute==null){
								ModelColumnDto columnDto = modelCacheHelper.getColumn(realColumnCode);
								if(columnDto==null){
									columnAttribute = new ColumnAttribute(realColumnCode,"o");
								}else{
									columnAttribute = new ColumnAttribute(realColumnCode,CoreUtils.columnTypeToDataType(columnDto.getColumnType()));
								}
								dataTable.setColumnAttribute(columnAttribute);
							}
							Object value=currentDataMap.get(columnCode);
							if(value!=null){
								// For non-"s" types an empty string becomes null instead of being
								// converted, so "" in a numeric column is stored as null. Values
								// typed "s" still pass through getRequestValue.
								if(!"s".equals(columnAttribute.getType())){
									if(StringUtils.isEmpty(value.toString())){
										value=null;
									}else{
										value=getRequestValue(value,columnAttribute.getType());
									}
								}else{
									value=getRequestValue(value,columnAttribute.getType());
								}
							}
							currDataRow.setObject(columnCode,value);
						}
					}
					// Rows with no keys are skipped, so an empty map in "rows" adds nothing to the
					// table.
					if(currDataRow.size()>0){
						dataTable.add(currDataRow);
					}
				}
			}
		}

		return dataTable;
	}

	@Override
	public Object getRequestValue(final Object value, final String dataType){
		// Date values are parsed from their string form in the request's time zone when one is
		// set; otherwise the base class converts them. The value must be non-null, because
		// toString is called on it.
		if("d".equals(dataType) && requestHelper.getTimeZone() != null){
			return DateTimeUtils.convertDateWithTimeZone(value.toString(), requestHelper.getTimeZone());
		}
		return super.getRequestValue(value,dataType);
	}

	@Override
	public String objectToJson(final Object object) {
		// Jackson errors are rethrown as SystemException, keeping the message and the cause.
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}


	/**
	 * Reads the JSON into an instance of the given class. IOException, which includes Jackson
	 * parse errors, is wrapped in SystemException.
	 */
	public <T> T jsonToObject(final String json, final Class<T> value) {
		try {
			return objectMapper.readValue(json, value);
		} catch (IOException e) {
			throw new SystemException(e.getMessage(), e);
		}

	}

}
