/*
 * Registers or queries a license with a remote server over HTTP POST. getUrlData builds a
 * newline-separated key:value request. doServerChecker encodes that request with the native
 * JNISDK_LITE library, sends it, and interprets the reply. The reply is either "ng:" followed by a
 * server error code, or hex text that is turned into bytes and passed, with aKey and aPath, to the
 * native decoder. The decoder's result becomes the return value. Local failures are reported as
 * codes in the -5000 range.
 */
package com.zenvetia.promotionad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvetia.lite.JNISDK_LITE;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PPLicenseChecker {
	public static final String URL = "http://license.example/Register/PPRManage.dll?v=100&dt=DT_TOKEN_PLACEHOLDER";
	public static final String PARAM_CMD_REGISTER = "register";
	public static final String PARAM_CMD_QUERY = "query";
	/**
	 * Device type values sent in the dtype field. Each is a distinct power of two.
	 */
	public static final int PARAM_DTYPE_IPHONE 				= 1;
	public static final int PARAM_DTYPE_ANDROID 			= 2;
	public static final int PARAM_DTYPE_WP7 				= 4;
	public static final int PARAM_DTYPE_WP8 				= 8;
	public static final int RET_REGISTER_OK 				= 1;	//Register OK
	public static final int RET_QUERY_ACTIVED				= 3;
	public static final int RET_PARAM_ERR 					= -2;
	public static final int RET_SNID_ERR 					= -3;
	public static final int RET_QUOTA_ERR 					= -4;
	public static final int RET_UNKNOW_ERR 					= -1;
	public static final int RET_NOFOUND						= -11;
	public static final int RET_REGISTER_PLATFORM_ERR		= -30;  // Register Platform Error.
	
	public static final int RET_REGISTER_SN_ERR				= -21;
	public static final int RET_CODE_REGISTER_SVR_ERR		= -24;
	public static final int RET_DEVID_NOFOUND				= -25;
	
	/**
	 * Field names, each followed by ':' in the request body built by getUrlData.
	 */
	private static final String PARAM_CMD 					= "cmd";
	private static final String PARAM_SNID					= "snid";
	private static final String PARAM_HWID 					= "hwid";
	private static final String PARAM_DTYPE 				= "dtype";
	private static final String PARAM_EMAIL 				= "email";
	
	/**
	 * Converts one ASCII character to its digit value: '0'-'9' give 0-9, and letters from 'a' or
	 * 'A' upward give 10 and up. For example, 'B' (0x42) becomes 0x42 - 0x41 + 0x0A = 11. Any
	 * other byte is returned unchanged.
	 */
	private int Hex2Value(byte wOne)
	{
		if((wOne >= 0x30)&&(wOne <= 0x39))		// '0' ~ '9'
			wOne = (byte) (wOne - 0x30);
		else if((wOne >= 0x61)&&(wOne <= 0x7A))	// 'a' ~ 'z'
			wOne = (byte) (wOne - 0x61 + 0x0A);
		else if((wOne >= 0x41)&&(wOne <= 0x5A))	// 'A' ~ 'Z'
			wOne = (byte) (wOne - 0x41 + 0x0A);
		
		return wOne;
	}	
	
	/**
	 * Returns the Wi-Fi MAC address upper-cased with its colons removed, so six colon-separated
	 * pairs become twelve hex characters.
	 */
	@SuppressLint("DefaultLocale")
	public static String getWifiMacAddress(Context aContext) {
		WifiManager getWifiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		return getWifiManager.getConnectionInfo().getMacAddress().toUpperCase().replace(":", "");
	}
	
	/**
	 * Builds five lines in fixed order: cmd, snid, hwid, dtype, email, each ending in "\n". The
	 * device type is written in decimal, so PARAM_DTYPE_ANDROID gives "dtype:2".
	 */
	public static String getUrlData(final String aCmd, final String aSN, final String aHWID, final int aDeviceType, final String aEmail)
	{
		String getUrlData = "";
		getUrlData += PARAM_CMD;
		getUrlData += ":";		
		getUrlData += aCmd;
		getUrlData += "\n"; 
		getUrlData += PARAM_SNID;
		getUrlData += ":";		
		getUrlData += aSN;
		getUrlData += "\n"; 
		getUrlData += PARAM_HWID;
		getUrlData += ":";		
		getUrlData += aHWID;
		getUrlData += "\n"; 
		getUrlData += PARAM_DTYPE;
		getUrlData += ":";		
		getUrlData += aDeviceType;
		getUrlData += "\n"; 
		getUrlData += PARAM_EMAIL;
		getUrlData += ":";		
		getUrlData += aEmail;
		getUrlData += "\n"; 
		
		return getUrlData;
	}

	/**
	 * Returns -5001 for a null URL or data, and -5002 for an empty one. It returns -5005 when
	 * native encoding yields no bytes. The initial -5000 stays when an IOException occurs or the
	 * reply is not accepted as hex. Otherwise it returns the "ng:" code or the native decoder's
	 * result.
	 */
	public int doServerChecker(final String aURL, final String aSendData, final String aKey, final String aPath)
	{	
		int doSuccess = -5000;
		if(aURL == null || aSendData == null)
		{
			doSuccess = -5001;
			return doSuccess;
		}
		
		int nURLSize = aURL.length();
		int nDataSize = aSendData.length();
		if(nURLSize > 0 && nDataSize > 0)
		{
			try
			{
				URL getURL = new URL(aURL);						
				if(getURL != null)
				{
					HttpURLConnection getURLConnect = (HttpURLConnection) getURL.openConnection();
					if(getURLConnect != null)
					{
						getURLConnect.setRequestMethod("POST");
						getURLConnect.setDoOutput(true);
						getURLConnect.setDoInput(true);
						getURLConnect.setUseCaches(false);
						getURLConnect.setConnectTimeout(5000);
						// Output buffer of twice the input length plus 10. retCode is the number
						// of encoded bytes, and only that many are copied and sent.
						byte encode_output[] = new byte[nDataSize*2 + 10];
						int retCode = JNISDK_LITE.UrlEasyEncodeEx_Bin(aSendData.getBytes(),aSendData.getBytes().length, encode_output);
						if(retCode > 0)
						{
							getURLConnect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							// Content-Length is the encoded length, not the length of the original
							// string.
							getURLConnect.setRequestProperty("Content-Length",  String.valueOf(retCode) );
					    		
							byte send_data[] = new byte[retCode];
							for(int i = 0; i < retCode; i++)
								send_data[i] = encode_output[i];

							DataOutputStream getOutputStream = new DataOutputStream(getURLConnect.getOutputStream());
							if(getOutputStream != null)
							{	
								getOutputStream.write(send_data);
								// The reply is read as UTF-8, and its lines are joined with no
								// separator.
								BufferedReader getBufferedReader = new BufferedReader(new InputStreamReader(getURLConnect.getInputStream(), "UTF8"));						
							    if(getBufferedReader != null)
							    {
							        String getReceiveData = "";
							        do
							        {
										String getLineData = getBufferedReader.readLine();
							            if(getLineData == null)
							            	break;
							            getReceiveData = getReceiveData + getLineData;
							        }while(true);
							        
							        // "ng:<code>" carries an error code, otherwise the reply is hex-encoded data
							        if(getReceiveData.charAt(0) == 'n'&& getReceiveData.charAt(1) == 'g')
							        {
							        	String getErrCode = "";
										int length = getReceiveData.length(); 
							        	for(int i = 3; i< length; i++)
								        	getErrCode += getReceiveData.charAt(i);
							        	
							            // Parses everything after "ng:", so "ng:-21" returns -21,
							            // which equals RET_REGISTER_SN_ERR.
							            doSuccess = Integer.valueOf(getErrCode);
							        }
							        else if(getReceiveData != null)
									{
										// Hex replies must have an even byte count, and every byte
										// must be 0-9, a-f or A-F. Anything else leaves the result
										// at -5000.
										int nReceiveDataSize = getReceiveData.getBytes().length;
										if(nReceiveDataSize % 2 == 0)
										{
											boolean doDataVaild = true;
											for(int dataIndex = 0; dataIndex < nReceiveDataSize; dataIndex++)
											{
												byte getByte = getReceiveData.getBytes()[dataIndex];
												if((getByte >= 'a' && getByte <= 'f') || (getByte >= 'A' && getByte <= 'F') || (getByte >= '0' && getByte <= '9'))
													 continue;
												else 
												{
													doDataVaild = false;
													break;
												}
											}
											
											if(doDataVaild)
											{
												int count = 0;
												byte getData [] = new byte[nReceiveDataSize*2 + 10];
												if(getData != null)
												{
													// Each pair becomes one byte, high nibble first:
													// "3fA0" gives 0x3F and 0xA0, with count = 2. count,
													// not the buffer size, is the real data length.
													for(int dataIndex = 0; dataIndex < nReceiveDataSize; dataIndex+=2)
													{
														getData[count] = (byte) (((Hex2Value(getReceiveData.getBytes()[dataIndex])<<4) & 0xf0));
														getData[count] |= (byte) (Hex2Value(getReceiveData.getBytes()[dataIndex+1]) & 0x0f);
														count++;
													}															
												}
				    							// The native decoder receives the path bytes, the
				    							// decoded data and its length, and the key as
				    							// characters. Its return value becomes the method's
				    							// result.
				    							doSuccess = JNISDK_LITE.ServerEasyDecodeEx_Bin(aPath.getBytes(), getData, count, aKey.toCharArray());
											}
										}
							        }
							        else
										doSuccess = -5004;
									
							        
								    getBufferedReader.close();
							    }
							}
						}
						else
							doSuccess = -5005;
					}
				}
			}   
		    catch(IOException e){}
			
		}
		else
			doSuccess = -5002;
		return doSuccess;		
	 }	
}
