/*
 * Copies values from a JSON object into an object's public fields, matching each field name to a
 * JSON key and choosing the getter from the field's type name. fillProperty fills an existing
 * object, while create first builds one with its no-argument constructor. Each field is set in its
 * own try block, so a missing key, a type mismatch or an unlisted field type leaves only that
 * field untouched.
 */
package com.norravio.library.util;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Implementation reflect class and their value.
 */
public class ReflectionFactory {

	/**
	 * fill value to entity, that entity has composed property name by json key of json object.
	 * 
	 * @param j: json objec to fill
	 * @param jsonBean: entity which contents corresponding property name and value of json object.
	 */
    public static void fillProperty(JSONObject j, Object jsonBean){
        Class<?> c = jsonBean.getClass();
        // getFields returns public fields only, inherited ones included, so private or protected
        // fields are never filled.
        Field[] fields = c.getFields();

        for (Field f : fields) {
            String typeName = f.getType().getName();
            String jsonKey = f.getName();
            try{
                // Primitive types report names such as "boolean" or "int", and boxed types report
                // full class names such as "java.lang.Boolean".
                if(typeName.equals("boolean")){
                    f.setBoolean(jsonBean, j.getBoolean(jsonKey));
                } else if(typeName.equals(Boolean.class.getName())) {
                    f.set(jsonBean, new Boolean(j.getBoolean(jsonKey)));
                } else if (typeName.equals("int")){
                    f.setInt(jsonBean, j.getInt(jsonKey));
                } else if (typeName.equals("byte")){
                    // The cast keeps the low eight bits; for example, 300 becomes 44.
                    f.setByte(jsonBean, (byte) j.getInt(jsonKey));
                } else if(typeName.equals(Integer.class.getName())) {
                    f.set(jsonBean, new Integer(j.getInt(jsonKey)));
                } else if(typeName.equals(Byte.class.getName())) {
                    f.set(jsonBean, new Byte((byte) j.getInt(jsonKey)));
                } else if(typeName.equals(String.class.getName())) {
                    f.set(jsonBean, j.getString(jsonKey));
                } else if(typeName.equals("double")){
                    f.setDouble(jsonBean, j.getDouble(jsonKey));
                } else if(typeName.equals(Double.class.getName())) {
                    f.set(jsonBean, new Double(j.getDouble(jsonKey)));
                } else if(typeName.equals(Float.class.getName())) {
                    // Unlike create, no branch here matches a primitive float field, so such
                    // fields keep their current value.
                    f.set(jsonBean, new Float(j.getDouble(jsonKey)));
                } else if(typeName.equals("long")){
                    f.setLong(jsonBean, j.getLong(jsonKey));
                } else if(typeName.equals(Long.class.getName())) {
                    f.set(jsonBean, new Long(j.getLong(jsonKey)));
                }
            } catch(Exception e) {/*ignore*/}
        }
    }

	/**
	 * create new entity and fill value to them, that entity has composed property name by json key of json object.
	 * 
	 * @param j: json objec to fill
	 * @param c: entity class
	 */
    public static Object create(JSONObject j, Class<?> c) throws Exception{
        // Needs an accessible no-argument constructor. Failures here are thrown to the caller,
        // unlike the per-field errors below.
        Object obj = c.newInstance();
        Field[] fields = c.getFields();

        for (Field f : fields) {
            String typeName = f.getType().getName();
            String jsonKey = f.getName();

            try{
	            if(typeName.equals("boolean")){
	                f.setBoolean(obj, j.getBoolean(jsonKey));
	            } else if(typeName.equals(Boolean.class.getName())) {
	            	f.set(obj, new Boolean(j.getBoolean(jsonKey)));
	            } else if (typeName.equals("int")){
	            	f.setInt(obj, j.getInt(jsonKey));
	            } else if (typeName.equals("byte")){
	            	f.setByte(obj, (byte) j.getInt(jsonKey));
	            } else if(typeName.equals(Integer.class.getName())) {
	            	f.set(obj, new Integer(j.getInt(jsonKey)));
	            } else if(typeName.equals(Byte.class.getName())) {
	            	f.set(obj, new Byte((byte) j.getInt(jsonKey)));
	            } else if(typeName.equals(String.class.getName())) {
	            	f.set(obj, j.getString(jsonKey));
	            } else if(typeName.equals("double")) {
	            	f.setDouble(obj, j.getDouble(jsonKey));
	            } else if(typeName.equals("float")) {
	            	// The double read from JSON is narrowed to float, so precision beyond float
	            	// range is lost.
	            	f.setFloat(obj, (float) j.getDouble(jsonKey));
	            } else if(typeName.equals(Double.class.getName())) {
	            	f.set(obj, new Double(j.getDouble(jsonKey)));
	            } else if(typeName.equals(Float.class.getName())) {
	            	f.set(obj, new Float(j.getDouble(jsonKey)));
	            } else if(typeName.equals("long")){
	            	f.setLong(obj, j.getLong(jsonKey));
	            } else if(typeName.equals(Long.class.getName()))
	            	f.set(obj, new Long(j.getLong(jsonKey)));
        	} catch(Exception e) {/*ignore*/}
        }
        return obj;
    }

    public static Object create(JSONObject j, String className) throws Exception {
        // Resolves the class by its full name; an unknown name throws ClassNotFoundException to
        // the caller.
        return create(j, Class.forName(className));
    }
    
}
