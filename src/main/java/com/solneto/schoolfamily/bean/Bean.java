/*
 * Base for all reply types: parse routes text starting with '<' to onParseXML and everything else
 * to the JSON path, which checks errcode and then passes the whole reply to onParseJson for
 * subclasses to read.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;
import com.norravio.library.webapi.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public abstract class Bean implements Serializable
{
    private static final long serialVersionUID = -3517434847360650423L;
    
    public void parse(String doc) throws Exception {
        // Blank or empty input makes charAt(0) throw StringIndexOutOfBoundsException; leading
        // whitespace is skipped by trim.
        if (doc.trim().charAt(0) == '<')
            parseXML(doc);
        else
            parseJson(doc);
    }
    
    private void parseJson(String doc) throws Exception {
        JSONObject jsonObj = new JSONObject(doc);
        // Only errcode -1 reaches onParseJson; 0 raises WebAPIException carrying result.msg, and
        // any other value raises a plain Exception with the raw text.
        switch (jsonObj.getInt("errcode")) {
        case 0:
            throw new WebAPIException(jsonObj.getJSONObject("result").getString("msg"));
        case -1:
            break;
        default:
            throw new Exception("JsonResult error: " + doc);
        }
        try {
            onParseJson(jsonObj);
        } catch (Exception e) {
            // Any failure in the subclass hook, a missing key included, becomes one
            // WebAPIException with a fixed message, and the cause is dropped.
            throw new WebAPIException("解析数据失败");
        }
    }
    
    protected void onParseJson(JSONObject result) throws Exception {
        ReflectionFactory.fillProperty(result.getJSONObject("result"), this);
    }
    
    private void parseXML(String doc) throws Exception {
        onParseXML(doc);
    }
    
    protected void onParseXML(String xmlDoc) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this);
		oos.flush();
		oos.close();
		return baos.toByteArray();
	}
}
