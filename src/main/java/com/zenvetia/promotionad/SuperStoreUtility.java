/*
 * Builds an order record as newline-separated "key:value" lines, encodes it with a native routine,
 * and posts it over HTTP, counting only a response body of "ok:1" as success. getEncodeData
 * produces the bytes that executeCommand sends with Command_Send_Data, while Command_Check posts
 * with no body. The class also maps time zone IDs to country codes and recursively detaches
 * drawables from a view tree.
 */
package com.zenvetia.promotionad;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenvetia.supermarket.JNISDK_SUPERMARKET;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Utility class
 */
public class SuperStoreUtility {

	private static String TAG = "SuperStoreUtility";
	/**
	 * While false, both the check in getEncodeData and the check inside log keep all debug output
	 * off.
	 */
	private static boolean DEBUG = false;
	
	
    /**
     * executeCommand compares against these codes: Command_Check adds "&cc=1" to the URL, and
     * Command_Send_Data needs a non-empty body.
     */
    public static int Command_Check     = 0;
    public static int Command_Send_Data = 1;
    
    
	/**
	 * Get encoded data that transmitted order information to a server.
	 * @param order Order information.
	 * @return encoded data.
	 */
	public static byte[] getEncodeData(PPMarketOrder order){
		// Each field is written as "key:value\n".
		String urlData = "";
		urlData += JNISDK_SUPERMARKET.PP_INFO_CMD + ":"
				+ JNISDK_SUPERMARKET.PP_CMD_order + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_ProductName + ":"
				+ order.getProductName() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_Price + ":"
				+ order.getProductTotalPrice() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_BuyCount + ":"
				+ order.getProductCount() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserName + ":"
				+ order.getCustomerName() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserMobile + ":"
				+ order.getCustomerPhone() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_Need_UN + ":"
				+ order.getIsNeedBusinessNumber() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_UN + ":"
				+ order.getBusinessNumber() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_UN_Title + ":"
				+ order.getBusinessTitle() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_StoreNo + ":"
				+ order.getFamilyStoreNumber() + "\n";
		urlData += JNISDK_SUPERMARKET.PP_INFO_Info + ":" + order.getInfo()
				+ "\n";
		// Line breaks in the memo become the two characters backslash and n, so the memo stays on
		// a single record line.
		urlData += JNISDK_SUPERMARKET.PP_INFO_UserMemo
				+ ":"
				+ order.getNote().replaceAll("\n", "\\\\n")
				+ "\n";
		
		if (DEBUG) {		
			log("urlData = " + urlData);
		}

		// Encode Data
		byte[] byteData = urlData.getBytes();
		// The bytes come from the platform default charset.
		int nDataSize = byteData.length;
		// The output buffer is twice the input plus 10, so 100 input bytes give a 210-byte buffer.
		byte[] encodeOutput = new byte[nDataSize * 2 + 10];
		int retCode = JNISDK_SUPERMARKET.UrlEasyEncodeEx_Bin(byteData,
				byteData.length, encodeOutput);
		// A positive return value is taken as the encoded length, and only those leading bytes are
		// copied out; zero or a negative value makes the method return null.
		if (retCode > 0) {
			byte[] resultBuffer = new byte[retCode];
			for (int i = 0; i < retCode; i++)
				resultBuffer[i] = encodeOutput[i];
			
			return resultBuffer;
		}
		
		return null;
	}
	
	/**
	 * Convert timezone id to Country code.
	 * @param timeZoneID Timezone ID.
	 * @return Country code for server, or the given ID if none matches.
	 */
	public static String convertIDToCode(String timeZoneID){
		String result;
		// Matching uses contains on the parts split at "/", and the first match wins.
		// "Asia/Taipei" gives TW, "Asia/Shanghai" gives CN, "America/New_York" gives US, and
		// "Europe/London" is returned unchanged.
		String[] part = timeZoneID.split("/"); 
		if (part[0].contains("ROC")){
			result = "TW";
		}else if (part[0].contains("Hongkong")){
			result = "HK";
		}else if (part[0].contains("PRC")){
			result = "CN";
		}else if (part[0].contains("Singapore")){
			result = "SG";
		}else if (part[0].contains("Asia")){
			// The second part is read only when the first part contains "Asia".
			if (part[1].contains("Taipei")){
				result = "TW";
			}else if (part[1].contains("Hong_Kong")){
				result = "HK";
			}else if (part[1].contains("Macao")){
				result = "HK";
			}else if (part[1].contains("Macau")){
				result = "HK";
			}else if (part[1].contains("Choibalsan")){
				result = "CN";
			}else if (part[1].contains("Chongqing")){
				result = "CN";
			}else if (part[1].contains("Harbin")){
				result = "CN";
			}else if (part[1].contains("Shanghai")){
				result = "CN";
			}else if (part[1].contains("Singapore")){
				result = "SG";
			}else if (part[1].contains("Kuala_Lumpur")){
				result = "SG";
			}else{
				result = timeZoneID;
			}
		}else if (part[0].contains("America") || part[0].contains("US") || part[0].contains("Canada")){
			result = "US";
		}else{
			result = timeZoneID;
		}
		
		return result;
	}
	
	/**
	 * Execution for send order information to a server.
	 * @param command Command that send data or check connection status.
	 * @param inputData Input data for sending to the server.
	 * @return Success or Failed.
	 */
	public static boolean executeCommand(int command, byte[] inputData) {

		URL url;
		try {
			String urlString = JNISDK_SUPERMARKET.SERVER_URL_EZ;
			if (command==Command_Check) {
				// "&cc=1" is appended as-is to the base URL.
				urlString += "&cc=1";
			}
			
			url = new URL(urlString);
			if (url != null) {
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				if (connection != null) {
					int iLen = 0;
					// Content-Length is taken from inputData even for Command_Check, where no body
					// is written.
					if (inputData != null)
						iLen = inputData.length;

					String contentType = "application/x-www-form-urlencoded";
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					// Only a 10-second connect timeout is set here; no read timeout is set.
					connection.setConnectTimeout(10000);
					connection.setRequestProperty("Content-Type", contentType);
					connection.setRequestProperty("Content-Length",
							String.valueOf(iLen));
					
					if (command==Command_Send_Data) {
						// An empty or null body fails before any request is sent.
						if (inputData == null || inputData.length == 0)
							return false;
						// Write the request body
						DataOutputStream wr = new DataOutputStream(
								connection.getOutputStream());
						if (wr != null)
							wr.write(inputData);

					}

					// Status codes from 400 upward fail without reading the body.
					if (connection.getResponseCode() >= 400)
						return false;

					BufferedReader rd = null;
					rd = new BufferedReader(new InputStreamReader(connection
							.getInputStream(), "UTF8"));
					if (rd != null) {
						String line;
						String recvResult = "";
						// readLine strips line terminators and the lines are joined, so a body of
						// "ok:1\n" still matches.
						while ((line = rd.readLine()) != null) {
							recvResult += line;
						}

						rd.close();
						
						if (recvResult.equals("ok:1"))	
							return true;
					}

				}
			}
			// Reached when the body is anything other than "ok:1".
			return false;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Release memory of the view.
	 * @param view View for release.
	 */
	public static void unbindDrawables(View view) {
		// A null view is ignored.
		if (view != null) {
			if (view.getBackground() != null) {
				// Clearing the background callback stops the drawable from referring back to the
				// view.
				view.getBackground().setCallback(null);
			}

			// AdapterView children are skipped because AdapterView does not support
			// removeAllViews.
			if (view instanceof ViewGroup
					&& !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	
	/**
	 * Prints only when DEBUG is true.
	 */
	private static void log(String msg){
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
