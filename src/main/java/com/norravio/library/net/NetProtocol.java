/*
 * Fetches a URL through Http, parses the reply into a Bean and hands it to the waiting listeners.
 * It can also store the serialized Bean in a disk cache shared by all instances, keyed by an MD5
 * of the URL plus the params. startTrans registers a listener under that key, and only the first
 * listener for a key starts a connection. The Callback built by getCallback forwards every event
 * to an overridable hook: received bytes build up until onFinished, then onCallbackRecieve parses
 * them through onResult(String) and may cache the result. On failure, onException serves the disk
 * copy unless forceUpdate is set, and otherwise passes the exception on.
 */
package com.norravio.library.net;

import android.content.Context;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.common.SystemConfig;
import com.norravio.library.cache.FileDiskCache;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NetProtocol {
	public static final int CACHE_LEVEL_NONE = 0;
	public static final int CACHE_LEVEL_DISK = 2;
	
	protected int cacheLevel = CACHE_LEVEL_NONE;

	/**
	 * The first constructed instance creates this cache and every instance shares it, so
	 * removeAll(Context) does nothing until an instance exists.
	 */
	protected static FileDiskCache urlCache;
	/**
	 * Holds the listeners waiting on each cache key and is guarded by synchronizing on the map
	 * itself. Each instance has its own map, so listeners are grouped only across startTrans calls
	 * on the same instance.
	 */
	protected HashMap<String,ArrayList<OnJsonProtocolResult>> penddingProtocols;
	protected Callback callback;
	protected Param param;
	protected Param header;
	protected String url;
	protected Context context;
	/**
	 * Set by cancel(). Once it is true, replies and errors are no longer delivered and nothing is
	 * cached.
	 */
	protected boolean cancel;
	protected Http http;
	/**
	 * When true, a failed request reports its exception instead of falling back to the disk cache.
	 * startTrans(onResult, boolean) overwrites it.
	 */
	protected boolean forceUpdate;
	protected boolean compressed;
	
	public NetProtocol(Context context,String url,Param param
			,Param header,boolean forceUpdate
			,int cacheLevel){

		penddingProtocols = new HashMap<String, ArrayList<OnJsonProtocolResult>>();
		this.param = param;
		this.header = header;
		this.url = url;
		this.context = context;
		this.cacheLevel = cacheLevel;
		this.forceUpdate = forceUpdate;
		compressed = true;

		// Only the first instance to get here creates the cache, so its directory is fixed from
		// that moment on.
		if(urlCache == null){
			urlCache = new FileDiskCache(getDir());
		}
	}
	
	private static String getDir(){
		return SystemConfig.SAVE_PATH + "/url/";
	}
	
	/**
	 * Clears the shared cache only in debug builds and only after an instance has created it. The
	 * context is not used.
	 */
	public static void removeAll(Context context){
		if(FLog.DEBUG){
			if(urlCache != null){
				urlCache.removeAll();
			}
		}
	}

	/**
	 * Builds a new cache over the same directory, so it works before any instance exists. It runs
	 * only in debug builds, and the package name is not used.
	 */
	public static void removeAll(String packageName){
		if(FLog.DEBUG){
			new FileDiskCache(getDir()).removeAll();
		}
	}

	/**
	 * Stops the connection and drops the listeners for this key. The flag is set even when no
	 * request was started, so any later reply or error is swallowed.
	 */
	public void cancel(){
		if(http != null){
			http.cancel();
			penddingProtocols.remove(getCacheKey());
		}
		cancel = true;
	}

	public String getUrl(){
		return url;
	}

	/**
	 * Never returns null: a missing param is replaced by an empty one, which also keeps
	 * getCacheKey and the request body defined.
	 */
	public Param getParam(){
		if(param == null){
			param = new Param();
		}
		return param;
	}
	
	/**
	 * One key serves both the pending map and the disk cache, so the same URL with the same params
	 * always maps to the same entry.
	 */
	public String getCacheKey(){
		return Tools.MD5encode(getUrl() + getParam().toAscString());
	}

	/**
	 * Returns null when nothing is cached, or when deserializing or casting to Bean fails. A
	 * failure is only logged.
	 */
	public Bean getCacheByDisk(){
		byte[] data = urlCache.getByteArray(getCacheKey());
		
		if(data != null){
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(data));
				Bean bean = (Bean) ois.readObject();
				ois.close();
				
				return bean;
			} catch (Exception e) {
				FLog.w(e);
			} 
		}
		
		return null;
	}

	public byte[] getData(){
		return urlCache.getByteArray(getCacheKey());
	}

	/**
	 * Returns true only for the first listener under the current key, which tells startTrans to
	 * open a connection. Later listeners join the list and get the same result.
	 */
	private boolean addToPending(OnJsonProtocolResult onProtocolResult){

		synchronized (penddingProtocols) {
			boolean isNewUrl = false;

			ArrayList<OnJsonProtocolResult> results = penddingProtocols.get(getCacheKey());
			if(results == null){
				results = new ArrayList<OnJsonProtocolResult>();
				penddingProtocols.put(getCacheKey(), results);
				isNewUrl = true;
				results.add(onProtocolResult);
			}else{
				if(penddingProtocols.containsKey(getCacheKey())){
					results.add(onProtocolResult);
				}
			}

			return isNewUrl;
		}
	}

	/**
	 * Hands a Bean that is already built to every waiting listener, skipping null entries, and
	 * clears the list.
	 */
	protected void onResult(Bean cache){
		synchronized (penddingProtocols) {
			ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.remove(getCacheKey());
			if(protocols != null){
				for (int i = 0; i < protocols.size(); i++) {
					OnJsonProtocolResult result = protocols.get(i);
					if(result != null){
						result.onResult(cache);
					}
				}
			}
		}
	}
	
	/**
	 * Parses the reply once, using the bean class of the first non-null listener, and gives that
	 * same Bean to every listener. Returns null when the request was cancelled or no listener is
	 * waiting, and onCallbackRecieve treats null as an error. Parse exceptions go to the caller.
	 */
	protected Bean onResult(String doc) throws Exception{
		Bean b = null;
		synchronized (penddingProtocols) {
			if(cancel){
				penddingProtocols.remove(getCacheKey());
			}else{
				ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.get(getCacheKey());
				if(protocols != null){
					for (int i = 0; i < protocols.size(); i++) {
						OnJsonProtocolResult result = protocols.get(i);
						if(result != null){
							if(b == null){
								b = result.jsonBeanClass.newInstance();
								b.parse(doc); 
							}
							result.onResult(b);
						}
					}
					penddingProtocols.remove(getCacheKey());
					
					return b;
				}
			}
		}
		
		return b;
	}
	
	protected void onException(Exception e){
		synchronized (penddingProtocols) {
			if(!cancel){
				// The list is removed before anyone is notified, so no later reply can reach these
				// listeners.
				ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.remove(getCacheKey());
				if(protocols != null){
					// Unless forced, a Bean cached on disk replaces the error: listeners get
					// onResult and never see the exception.
					if(!forceUpdate){
						Bean cache = getCacheByDisk();
						if(cache != null){
							for (int i = 0; i < protocols.size(); i++) {
								OnJsonProtocolResult result = protocols.get(i);
								if(result != null){
									result.onResult(cache);
								}
							}
							return;
						}
					}
					
					for (int i = 0; i < protocols.size(); i++) {
						OnJsonProtocolResult result = protocols.get(i);
						if(result != null){
							result.onException(e);
						}
					}
				}
			}
		}
	}

	public void startTrans(OnJsonProtocolResult onResult){
		startTrans(onResult,forceUpdate);
	}
	
	public void startTrans(OnJsonProtocolResult onResult,boolean forceUpdate){
		// The flag is stored before the request starts, so onException sees the value passed to
		// this call.
		this.forceUpdate = forceUpdate;

		boolean newUrl = addToPending(onResult);
		if(newUrl){
			callback = getCallback();
			http = createHttpConnector(callback);
			http.start();
		}
	}

	protected Http createHttpConnector(Callback callback){
		return new Http(callback);
	}
	
	/**
	 * Any non-empty param makes the request a POST with a form body. Otherwise it is a GET with no
	 * body.
	 */
	protected String getCallbackRequestMethod(){
		return param != null && !param.isEmpty() ? "POST" : "GET";
	}
	
	protected Context getCallbackContext(){
		return context;
	}

	/**
	 * Adds headers to the stored header object, so they stay in it after the call.
	 */
	protected Param getCallbackHeader(){
		if(header == null){
			header = new Param();
		}
		if(param != null && !param.isEmpty()){
			header.append("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		}
		
		if(compressed){
			header.append("Accept-Encoding", "gzip, deflate");
		}
		return header;
	}

	/**
	 * Sends the params as UTF-8 text. Any encoding or write failure reaches the listeners as an
	 * IllegalArgumentException, without the original cause.
	 */
	protected void onCallbackWrite(OutputStream os){
		try {
			String body = getParam().toString();
			FLog.w("param : " + body);
			byte[] data = body.getBytes("utf-8");
			os.write(data);
		} catch (Exception e) {
			onCallbackException(
					new IllegalArgumentException("Get post param error !"));
		}
	}

	protected String getCallbackUrl(){
		return getUrl();
	}

	protected void onCallbackException(Exception e){
		FLog.d("Protocol On onCallbackException: " + e.getMessage());
		e.printStackTrace();
		
		onException(e);
	}
	
	/**
	 * Decodes the whole body as UTF-8, parses it and, when disk caching was requested, stores the
	 * serialized Bean. Any Exception, including a null parse result, goes to onCallbackException.
	 * An Error is replaced by a bare RuntimeException.
	 */
	protected void onCallbackRecieve(byte[] data){
		try{
			String doc = new String(data,0,data.length,"utf-8");
			FLog.d("Protocol On Json Recieve: " + doc);
			Bean b = onResult(doc);
			
			if(!cancel){
				if(b == null){
					throw new WebAPIException("Parse Json Error !");
				}
				
				if(cacheLevel == CACHE_LEVEL_DISK){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					try {
						oos.writeObject(b);
					} catch (Exception e) {
						e.printStackTrace();
						// A bean that does not serialize whole is not cached.
						return;
					} finally{
						oos.flush();
						oos.close(); 
					}
					
					// Stored under the key that getCacheByDisk reads, so a later failed request
					// can fall back to this copy.
					urlCache.put(getCacheKey(), baos.toByteArray());
				}
			}
		}catch(Exception e){
			onCallbackException(e);
		}catch(Error e){
			onCallbackException(new RuntimeException());
		}
	}

	protected void onCallbackStart(){}

	protected void onCallbackConnect(){}

	protected void onCallbackProgress(int progress){}
	
	/**
	 * Each request gets a new Callback with its own body buffer, so bytes from different requests
	 * never mix.
	 */
	protected Callback getCallback(){
		return new Callback() {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			@Override
			public String getRequestMethod(){
				return getCallbackRequestMethod();
			}

			@Override
			public Context getContext(){
				return getCallbackContext();
			}

			@Override
			public Param getHeader(){
				return getCallbackHeader();
			}
			
			@Override
			public String getUrl(){
				return getCallbackUrl();
			}
			
			@Override
			public void onException(Exception e){
				onCallbackException(e);
			}

			@Override
			public void onStart(){
				onCallbackStart();
			}
			
			@Override
			public void onConnect(){
				onCallbackConnect();
			}

			@Override
			public void onProgress(byte[] buffer,int progress) {
				if(baos == null){
					baos = new ByteArrayOutputStream();
				}
				try {
					// The whole array is appended, so Http must pass arrays that hold only
					// received bytes.
					baos.write(buffer);
				} catch (IOException e) {
				}
				onCallbackProgress(progress);
			}

			@Override
			public void onWrite(OutputStream outputstream){
				onCallbackWrite(outputstream);
			}

			@Override
			public void onFinished(){
				// Hands over every byte received. An empty body becomes an empty string to parse.
				onCallbackRecieve(baos.toByteArray());
			}
		};
	}

	/**
	 * A listener tied to the Bean class the reply is parsed into. onResult(Bean, String) only
	 * forwards to onResult(Bean), and the other hooks do nothing unless overridden.
	 */
	public static abstract class OnJsonProtocolResult{
		protected Class<? extends Bean> jsonBeanClass;

		public OnJsonProtocolResult(Class<? extends Bean> jsonBeanClass){
			this.jsonBeanClass = jsonBeanClass;
		}
		
		public Class<? extends Bean> getJsonBeanClass(){
			return jsonBeanClass;
		}

		public void onResult(Bean bean,String doc){
			onResult(bean);
		}
		
		public void onStart(){
		}

		public void onConnect(){
		}

		public void onProgress(int progress){
		}
		
		public abstract void onResult(Bean bean);
		
		public abstract void onException(Exception e);
	}
}
