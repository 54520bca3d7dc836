/*
 * Static helpers for the app's network calls. Most of them post form fields or a multipart file to
 * one backend base path, each building and then shutting down its own HTTP client. Replies come
 * back as parsed JSON, as a file written to the cache directory, or as an address string from a
 * public reverse-geocoding service. No method throws: failures become null, an empty string or the
 * errorResponse() object, depending on the method. verifyPurchase wraps postRequest in an
 * AsyncTask and waits for it.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import br.com.telvonex.alarme.utils.ParamBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AlarmApi {
	/**
	 * Runs the "verifyPurchase" post on an AsyncTask and blocks on get() until it finishes, so
	 * callers get a synchronous answer. Returns the reply's "valid" flag, default false. Returns
	 * null when the call throws or the reply has success=false, which includes every
	 * errorResponse().
	 */
	public static Boolean verifyPurchase(final String purchaseData, final String signature,final boolean purchase){
		JSONObject res=null;
		AsyncTask<Void, Void, JSONObject> asyncTask=new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				return postRequest("verifyPurchase", 
						new ParamBean("purchaseData",purchaseData),
						new ParamBean("signature", signature),
						new ParamBean("isPurchase", (purchase?"true":"false")));
			}
			
		};
		asyncTask.execute();

		try{
			res=asyncTask.get();
			// A reply without a "success" key counts as success; only an explicit false falls
			// through to null.
			if(res!=null && res.optBoolean("success",true)){
				return res.optBoolean("valid",false);
			}
		}
		catch(Exception e){
			
		}
		return null;
	}
	/**
	 * The location query puts longitude before latitude, with a 300 search distance. For example,
	 * latitude -23.5 and longitude -46.6 become location=-46.6,-23.5.
	 */
	public static String reverseGeocode(double latitude,double longitude){
		HttpClient httpClient = null;
		try {
			String url="http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer/reverseGeocode?location="+longitude+","+latitude+"&distance=300&outSR=&f=pjson";
			HttpGet httpGet = new HttpGet();
			httpGet.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParams);
			httpGet.setURI(new URI(url));
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject res = new JSONObject(result);
				JSONObject tag = res.optJSONObject("address");
				if (tag != null) {
					String address = tag.optString("Match_addr");
					// With no Match_addr, the address is rebuilt from Address, then City, Region
					// and Postal, each added after ", " when present. For example, "Main St" with
					// City "Springfield" and no Region or Postal gives "Main St, Springfield".
					if ( TextUtils.isEmpty(address)) {
						address = tag.optString("Address");
	 					// A default of null makes absent keys null. The extra "null" checks below
	 					// catch JSON nulls, which optString turns into the literal string "null".
	 					String city = tag.optString("City", null);
						String state = tag.optString("Region", null);
						String zip = tag.optString("Postal", null);
						if (!TextUtils.isEmpty(city)
								&& !"null".equals(city))
							address += ", " + city;
						if (!TextUtils.isEmpty(state)
								&& !"null".equals(state))
							address += ", " + state;
						if (!TextUtils.isEmpty(zip) && !"null".equals(zip))
							address += ", " + zip;
					}
					// Can be an empty string when both Match_addr and Address are missing.
					return address;
				}
			}
		} catch (Exception ex) {

		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		// Reached on a non-200 status, a reply without an "address" object, or any exception.
		return "";
	}
	/**
	 * Posts phoneToken and filename, then streams the reply body into a cache file named after
	 * name. Returns that file's absolute path, or null on an empty body, a non-200 status or any
	 * error.
	 */
	public static String downloadAudio(Context context,String name,String phoneToken){
		HttpClient httpClient = null;
		String serverUrl = "https://api.backend.example/api/loadAudioResource";
		try {
			HttpPost httpPost = new HttpPost();
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = createHttpClient();
			List<NameValuePair> lst = new ArrayList<>();
			lst.add(new BasicNameValuePair("phoneToken",phoneToken));
			lst.add(new BasicNameValuePair("filename",name));
			httpPost.setEntity(new UrlEncodedFormEntity(lst, HTTP.UTF_8));
			httpPost.setURI(new URI(serverUrl));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Only a declared length of zero stops here. An unknown length is reported as -1
				// and is still downloaded.
				if(response.getEntity().getContentLength()==0){
					return null;
				}
				InputStream tmpin=response.getEntity().getContent();
				File cacheDir;
				// External cache is used while external storage is mounted; otherwise the internal
				// cache is used.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))				
					cacheDir=context.getExternalCacheDir();
				else
					cacheDir = context.getCacheDir();
				if(!cacheDir.exists())
					cacheDir.mkdir();
				// An existing file with the same name is truncated and overwritten.
				File ret=new File(cacheDir,name);
				FileOutputStream os=new FileOutputStream(ret);
				try {
					// Copies in 5120-byte chunks until read() signals end of stream with -1.
					byte[] b=new byte[5120];
					int r=-1;
					while((r=tmpin.read(b))!=-1){
						os.write(b, 0, r);
					}
				} finally {
					// Both streams are closed even if the copy fails. That exception then reaches
					// the outer catch, which yields null.
					os.close();
					tmpin.close();
				}
				return ret.getAbsolutePath();
				
			}
		} catch (Exception ex) {
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	return null;
	}
	/**
	 * Same flow as downloadAudio, but it sends categoryName and phoneToken. name only goes to the
	 * server, while filename alone picks the local cache file.
	 */
	public static String downloadData(Context context,String phoneToken,String name,String filename){
		HttpClient httpClient = null;
		String serverUrl = "https://api.backend.example/api/downloadData";
		try {
			HttpPost httpPost = new HttpPost();
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = createHttpClient();
			List<NameValuePair> lst = new ArrayList<>();
			lst.add(new BasicNameValuePair("categoryName",name));
			lst.add(new BasicNameValuePair("phoneToken",phoneToken));
			httpPost.setEntity(new UrlEncodedFormEntity(lst, HTTP.UTF_8));
			httpPost.setURI(new URI(serverUrl));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				if(response.getEntity().getContentLength()==0){
					return null;
				}
				InputStream tmpin=response.getEntity().getContent();
				
				File cacheDir;
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))				
					cacheDir=context.getExternalCacheDir();
				else
					cacheDir = context.getCacheDir();
				if(!cacheDir.exists())
					cacheDir.mkdir();
				File ret=new File(cacheDir,filename);
				FileOutputStream os=new FileOutputStream(ret);
				try {
					byte[] b=new byte[5120];
					int r=-1;
					while((r=tmpin.read(b))!=-1){
						os.write(b, 0, r);
					}
				} finally {
					os.close();
					tmpin.close();
				}
				return ret.getAbsolutePath();
				
			}
		} catch (Exception ex) {
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	return null;
	}

	/**
	 * Builds {"success":false,"message":"TROUBLE"}, the failure value that callers detect through
	 * "success". If put throws, an empty object is returned instead.
	 */
	private static JSONObject errorResponse(){
		try {
			JSONObject ret=new JSONObject();
			ret.put("success", false);
			ret.put("message", "TROUBLE");
			return ret;
		} catch (Exception e) {
			return new JSONObject();
		}
	}
	/**
	 * Uploads the file at filePath as multipart form data, together with phoneToken and
	 * categoryName. A 200 reply is parsed as JSON; anything else, including a missing file or
	 * unparsable body, returns errorResponse().
	 */
	public static JSONObject backupData(String token,String name, String filePath) {
		HttpClient httpClient = null;
		String serverUrl = "https://api.backend.example/api/backupData";
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("phoneToken",new StringBody(token));
			entity.addPart("categoryName", new StringBody(name));
			entity.addPart("file",new FileBody(new File(filePath)));
			
			HttpPost httpPost = new HttpPost();
			httpPost.setURI(new URI(serverUrl));
			httpPost.setEntity(entity);
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 60000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = createHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return  new JSONObject(EntityUtils.toString(response.getEntity()));
				
			}
		} catch (Exception ex) {
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return errorResponse();
	}
	/**
	 * endpoint is a name such as "authLogin", appended to the API base path. Null parameters are
	 * dropped. Non-200 status, unparsable JSON and exceptions all return errorResponse(), never
	 * null.
	 */
	public static JSONObject postRequest(String endpoint,ParamBean... data) {
		String result = null;
		HttpClient httpClient = null;
		try {
			HttpPost httpPost = new HttpPost();
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = createHttpClient();
			List<NameValuePair> lst = new ArrayList<>();
			// Parameters keep their argument order in the form body.
			for(int i=0;i<data.length;i++)
				if(data[i]!=null)
					lst.add(new BasicNameValuePair(data[i].getName(), data[i].getValue()));
			
			httpPost.setEntity(new UrlEncodedFormEntity(lst, HTTP.UTF_8));
			// endpoint is appended as-is, so it must already be a valid path segment.
			httpPost.setURI(new URI("https://api.backend.example/api/"+endpoint));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
				// A body that is not a JSON object throws JSONException, which is caught and
				// turned into errorResponse().
				return new JSONObject(result);
				
			}
		} catch (Exception ex) {
			
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return errorResponse();
	}

	/**
	 * Builds the HTTP/1.1 client used by every backend call. An empty keystore, loaded from null,
	 * satisfies the parent SSLSocketFactory constructor, while TlsSocketFactory creates its
	 * sockets from its own default-initialised TLS context. Each caller must shut down the
	 * returned client's connection manager.
	 */
	private static HttpClient createHttpClient() throws Exception {
		// We initialize a default Keystore
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// We load the KeyStore
		trusted.load(null, null);
		// We create a factory from this trusted KeyStore
		SSLSocketFactory sf = new TlsSocketFactory(trusted);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
		// Sends "Expect: 100-continue" so that the server can refuse a request before a large
		// body, such as a backup file, is sent.
		HttpProtocolParams.setUseExpectContinue(params, true);
	
		// Limits how long a request waits for a pooled connection, separately from the connect and
		// read timeouts below.
		ConnManagerParams.setTimeout(params, 10000);
		HttpConnectionParams.setConnectionTimeout(params, 10000);  
		HttpConnectionParams.setSoTimeout(params, 10000); 
		// Registering schemes for both HTTP and HTTPS
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// https uses the TLS factory on port 443, and plain http uses port 80.
		registry.register(new Scheme("https", sf, 443));

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				registry);
		return new DefaultHttpClient(ccm, params);
		
		
	}
}
