/*
 * Sends a JSON request to the web service and turns the reply into a CommunicationResult.
 * Subclasses fill param in their constructors and name the action; doCall runs doCallSync on an
 * AsyncTask, which adds the configured token, POSTs param to the base URL plus the action name and
 * parses the body with Gson. doCallSyncWithoutParsing instead hands the body to parseResult, which
 * fills status, messageCode and dataList on this object. Failures become negative error codes, and
 * on the async path a non-zero code reaches the callback's error method.
 */
package com.taldania.wastelibrary.comm;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldania.wastelibrary.AbstractConfigurator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RESTBase {
	/**
	 * Filled by parseResult during doCallSyncWithoutParsing; doCallSync leaves them untouched.
	 */
	public boolean status;
	public int messageCode;
	public JSONArray dataList;
    /**
     * URL read by doCallGET; this class never assigns it, so it stays null unless a subclass sets
     * it.
     */
    protected String urlForGet;

	/**
	 * Appended directly to the configured base URL to form the request URL, and used upper-cased
	 * as the log tag.
	 */
	public abstract String getActionName();
	
	/**
	 * Set only by doCall(callback); the no-argument doCall keeps any callback set earlier.
	 */
	protected CommunicationCallback callback;
	
	/**
	 * Request body; subclass constructors put their fields here, and each sync call adds the token
	 * just before sending.
	 */
	protected JSONObject param = new JSONObject();
	
	/**
	 * onPostExecute reports only errors, so on success the result reaches just the log.
	 */
	public void doCall() {
		new HttpAsyncTask().execute();
	}

	public void doCall(CommunicationCallback callback) {
		this.callback = callback;
		
		new HttpAsyncTask().execute();
	}
	
	/**
	 * Runs doCallSync off the main thread, then routes failures to handleError on the main thread.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, CommunicationResult> {
		@Override
		protected CommunicationResult doInBackground(String... params) {
			return doCallSync();
		}

		@Override
		protected void onPostExecute(CommunicationResult result) {
			Log.i(RESTBase.this.getClass().getName(), String.valueOf(result));
	    	
	    	// A null result means POST got a non-200 status, and it is reported as
	    	// ERROR_CODE_UNKNOWN_ERROR.
	    	if(result == null) {
	    		handleError(CommunicationResult.ERROR_CODE_UNKNOWN_ERROR);
	    	} else if(result.errorCode != CommunicationResult.ERROR_CODE_NO_ERROR) {
	    		handleError(result.errorCode);
	    	}
		}
	}

	/**
	 * Blocking variant that opens a network connection, so it must not run on the main thread.
	 */
	public CommunicationResult doCallSync() {
		
		try {
			// Putting the token again overwrites the earlier value, so repeated calls on one
			// object still send a single token key.
			param.put("token", AbstractConfigurator.getInstance().getWebServiceToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The base URL is used as given, so it needs its own trailing separator before the action
		// name is appended.
		CommunicationResult result = POST(AbstractConfigurator.getInstance().getWebServiceBaseURL()+getActionName(), param);

		// Null and error results are logged and returned unchanged; only a successful transport
		// result is parsed.
		if (result == null) {
			Log.e(getActionName().toUpperCase(), "Server returns nothing on " + getActionName());
		} else if(result.errorCode == CommunicationResult.ERROR_CODE_PARSE_ERROR) {
			Log.e(getActionName().toUpperCase(), "Status false on " + getActionName());
		} else if(result.errorCode == CommunicationResult.ERROR_CODE_NO_CONNECTION) {
			Log.e(getActionName().toUpperCase(), "Status false on " + getActionName());
		} else if(result.errorCode == CommunicationResult.ERROR_CODE_CERTIFICATE_ERROR) {
			Log.e(getActionName().toUpperCase(), "Certificate error on " + getActionName());
		} else if(result.errorCode == CommunicationResult.ERROR_CODE_NO_ERROR) {
			try {
				Gson gson = new Gson();
				// The parsed object replaces the transport result; its errorCode keeps the default
				// ERROR_CODE_NO_ERROR unless the body carries an errorCode key, and the raw text
				// is lost unless the body has a result key.
				result = gson.fromJson(result.result, CommunicationResult.class);
				// A body without a data or dataList key leaves that field null, so isJsonNull
				// throws and the catch below turns the reply into a parse error.
				if (result.data.isJsonNull() || "".equals(result.dataList)) {
					result.data = new JsonObject();
				}
				if (result.dataList.isJsonNull() || "".equals(result.dataList)) {
					result.dataList = new JsonArray();
				}				
			} catch(Exception e) {
				Log.e(getActionName().toUpperCase(), e.getMessage());

				result = new CommunicationResult();
				result.errorCode = CommunicationResult.ERROR_CODE_PARSE_ERROR;
				result.data = new JsonObject();
				result.dataList = new JsonArray();
				result.result = "";
			}
		}
		
		return result;
	}

	/**
	 * Keeps the transport result object, raw body included, and reads the body with org.json
	 * through parseResult, which a subclass may override to read its own fields.
	 */
	public CommunicationResult doCallSyncWithoutParsing() {
		try {
			param.put("token", AbstractConfigurator.getInstance().getWebServiceToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

        CommunicationResult result = POST(AbstractConfigurator.getInstance().getWebServiceBaseURL()+getActionName(), param);

        // Unlike doCallSync, a null from POST becomes an ERROR_CODE_UNKNOWN_ERROR result, so this
        // method never returns null.
        if (result == null) {
            Log.e(getActionName().toUpperCase(), "Server returns nothing on " + getActionName());
            result = new CommunicationResult();
            result.errorCode = CommunicationResult.ERROR_CODE_UNKNOWN_ERROR;
        } else if(result.errorCode == CommunicationResult.ERROR_CODE_PARSE_ERROR) {
            Log.e(getActionName().toUpperCase(), "Status false on " + getActionName());
        } else if(result.errorCode == CommunicationResult.ERROR_CODE_NO_CONNECTION) {
            Log.e(getActionName().toUpperCase(), "Offline on " + getActionName());
        } else if(result.errorCode == CommunicationResult.ERROR_CODE_NO_ERROR) {
            try {
                // The body must be a JSON object; parseResult sets fields on this RESTBase, and
                // only status is copied into the returned result.
                JSONObject obj = new JSONObject(result.result);
                parseResult(obj);
                result.status = status;

            } catch(Exception e) {
                Log.e(getActionName().toUpperCase(), e.getMessage());

                result = new CommunicationResult();
                result.errorCode = CommunicationResult.ERROR_CODE_PARSE_ERROR;
                result.data = new JsonObject();
                result.dataList = new JsonArray();
                result.result = "";
            }
        }

		return result;
	}
	
	/**
	 * status must be a boolean and messageCode must be present, or JSONException propagates;
	 * dataList is replaced only when its key holds a non-null value, otherwise it keeps its
	 * earlier value.
	 */
	public void parseResult(JSONObject obj) throws JSONException {
		status = obj.getBoolean("status");
		messageCode = getNullableInteger(obj, "messageCode");

		if(!obj.isNull("dataList")) {
			dataList = obj.getJSONArray("dataList");	
		}
	}
	
	/**
	 * Logs the code and passes it to the callback's error method if a callback was given.
	 */
	public void handleError(int errorCode) {
		Log.i(getActionName().toUpperCase(), "Error code = " + errorCode);
		if (callback != null) {
			callback.error(errorCode);
		}
	}
	
	/**
	 * Returns null for a missing key, a JSON null, or the text "null".
	 */
	protected String getNullableString(JSONObject obj, String str) throws JSONException {
		String strObj = null;
		if(!obj.isNull(str)) {
			strObj = obj.getString(str);
			// strangely returning "null" instead of null in some cases
			if("null".equals(strObj)) {
				strObj = null;
			}
		}
		return strObj;
	}

	/**
	 * Reads the value as text, so numbers and numeric strings both parse: "2.5" gives 2.5 and a
	 * JSON null gives 0. A missing key throws JSONException, and non-numeric text throws
	 * NumberFormatException.
	 */
	protected double getNullableDouble(JSONObject obj, String str) throws JSONException {
		String doubleStr = obj.getString(str);
		double doubleObj = 0;

		if (!(doubleStr == null || "".equals(doubleStr) || "null".equals(doubleStr))) {
			doubleObj = Double.parseDouble(doubleStr);
		}

		return doubleObj;
	}


	/**
	 * Same rules as getNullableDouble but parses an int, so 7 gives 7 while "7.0" throws
	 * NumberFormatException.
	 */
	protected int getNullableInteger(JSONObject obj, String str) throws JSONException {
		String intStr = obj.getString(str);
		int i = 0;
	
		if (!(intStr == null || "".equals(intStr) || "null".equals(intStr))) {
			i = Integer.parseInt(intStr);
		}
		
		return i;
	}

	/**
	 * Host part of the configured base URL, used by the hostname verifier below; any exception
	 * while building the URL returns a fixed host name.
	 */
	public static String getHostname() {
		try {
			URL oURL = new URL(AbstractConfigurator.getInstance().getWebServiceBaseURL());
			return oURL.getHost();
		} catch (Exception e) {
			return "wasteservice.example";
		}
	}

	public static HttpURLConnection getUrlConnection(String targetUrl) throws MalformedURLException, IOException {
		URL url = new URL(targetUrl);

		// Only on API level 21 and below, and only for HTTPS, the certificate is verified against
		// the configured host instead of the host of targetUrl.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && url.getProtocol().toLowerCase().equals("https")) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
			httpsConnection.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					// verifies the session against the configured web service host
					String configuredHostname = getHostname();
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(configuredHostname, session);
				}
			});
			return httpsConnection;
		} else {
			return (HttpURLConnection) url.openConnection();
		}
	}

	/**
	 * On transport success the result is replaced by a Gson-parsed CommunicationResultGet,
	 * dropping the raw text unless the body has a result key; a parse failure yields a parse-error
	 * result.
	 */
	public CommunicationResultGet doCallGET() {
		CommunicationResultGet result = GET(urlForGet);

		if(result.errorCode == CommunicationResult.ERROR_CODE_NO_ERROR) {
			try {
				Gson gson = new Gson();
				result = gson.fromJson(result.result, CommunicationResultGet.class);
				if (result.results.isJsonNull() || "".equals(result.results)) {
					result.data = new JsonObject();
				}
				if (result.results.isJsonNull() || "".equals(result.results)) {
					result.dataList = new JsonArray();
				}
			} catch(Exception e) {
				result = new CommunicationResultGet();
				result.errorCode = CommunicationResult.ERROR_CODE_PARSE_ERROR;
				result.data = new JsonObject();
				result.dataList = new JsonArray();
				result.result = "";
			}
		}

		return result;
	}

	/**
	 * Makes no request setup, so the connection's default GET method is used, and the body is read
	 * as UTF-8; any exception, including the IOException that getInputStream raises for an error
	 * status, becomes ERROR_CODE_UNKNOWN_ERROR.
	 */
	public CommunicationResultGet GET(String targetUrl) {
		CommunicationResultGet result = new CommunicationResultGet();
		HttpURLConnection conn = null;

		try {
			conn = getUrlConnection(targetUrl);
			InputStream in = conn.getInputStream();

			result.result = convertInputStreamToString(in);

		} catch (Exception e) {
			Log.d("REST GET", e.getLocalizedMessage());
			result.errorCode = CommunicationResult.ERROR_CODE_UNKNOWN_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns null for any non-200 status, the body with a newline after each line on 200, and
	 * otherwise a result whose errorCode names the failure.
	 */
	public static CommunicationResult POST(String targetUrl, JSONObject postData) {
		CommunicationResult result = new CommunicationResult();
		HttpURLConnection connection = null;

			try {
			connection = getUrlConnection(targetUrl);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(postData.toString());
			wr.flush();

			StringBuilder sb = new StringBuilder();
			// getResponseCode completes the exchange; only 200 counts as success, so 201 or 204
			// also return null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
				//Create a new buffered reader and String Builder
				BufferedReader br = new BufferedReader(isReader);
				//Check if the line we are reading is not null
				String inputLine;
				while ((inputLine = br.readLine()) != null){
					sb.append(inputLine+"\n");
				}

				br.close();
				result.result = sb.toString();

			} else {
				Log.e("HTTP", connection.getResponseMessage());
				return null;
			}
		} catch(UnknownHostException e) {
			Log.d("REST POST", "Unknown Host Exception (either no connection or server down)");
			result.errorCode = CommunicationResult.ERROR_CODE_NO_CONNECTION;
		}catch(Exception e) {
			// Certificate failures are recognised only by CertPathValidatorException appearing in
			// the exception message; a null message falls to the unknown-error branch.
			if (e.getMessage() != null && e.getMessage().contains("CertPathValidatorException")) {
				Log.d("REST POST", "CertPathValidatorException");
				result.errorCode = CommunicationResult.ERROR_CODE_CERTIFICATE_ERROR;
			}
			else {
				Log.d("REST POST", "Error: " + e.getMessage());
				result.errorCode = CommunicationResult.ERROR_CODE_UNKNOWN_ERROR;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Joins lines with no separator, so a body of lines "a" and "b" becomes "ab"; the stream is
	 * closed after reading.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String result = "";
		String line = "";
		while((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

}
