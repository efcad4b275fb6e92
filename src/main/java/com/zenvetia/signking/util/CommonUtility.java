package com.zenvetia.signking.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;

import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.main.Global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the packet builders and the BLE link.
 */
public class CommonUtility {

	private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
	private static final String UNSHIFTED = "`1234567890-=[]\\;',./";
	private static final String SYMBOLS = "-=[]\\;'`,./";
	private static final byte[] SYMBOL_CODES = {0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};

	/**
	 * Cuts data into consecutive pieces of at most size bytes, in order.
	 */
	public static ArrayList<byte[]> splitData(byte[] data, int size) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < data.length; i += size) {
			list.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
		}
		return list;
	}

	public static byte[] concatByteArray(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static byte[] byteArrayListToByteArray(ArrayList<Byte> list) {
		byte[] result = new byte[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/** Hex bytes separated by spaces, as "0A FF 12". */
	public static String getReadableHexValue(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString().trim();
	}

	/** Hex bytes with nothing between them, as "0AFF12". */
	public static String toHexString(byte[] data) {
		return getReadableHexValue(data).replace(" ", "");
	}

	/**
	 * Gives the keyboard report pair of one character: [0] the modifier (0x02, left shift, for
	 * shifted characters), [1] the HID usage id. The codes of Define.Keyboard map to their keys.
	 */
	public static byte[] convertAsciiToHidCode(byte ascii) {
		byte modifier = 0;
		int c = ascii & 0xFF;
		int shifted = SHIFTED.indexOf(c);
		if (c >= 'A' && c <= 'Z') {
			modifier = Define.Modifier.KEY_MODIFIER_LSHIFT;
			c = c - 'A' + 'a';
		} else if (shifted >= 0) {
			modifier = Define.Modifier.KEY_MODIFIER_LSHIFT;
			c = UNSHIFTED.charAt(shifted);
		}
		byte code;
		if (c >= 'a' && c <= 'z') {
			code = (byte) (0x04 + c - 'a');
		} else if (c >= '1' && c <= '9') {
			code = (byte) (0x1E + c - '1');
		} else if (c == '0') {
			code = 0x27;
		} else if (c == ' ') {
			code = 0x2C;
		} else if (c == '\n' || c == '\r' || ascii == Define.Keyboard.ENTER) {
			code = 0x28;
		} else if (c == '\t') {
			code = 0x2B;
		} else if (ascii == Define.Keyboard.ESC) {
			code = 0x29;
		} else if (ascii == Define.Keyboard.DELETE) {
			code = 0x2A;
		} else if (ascii == Define.Keyboard.PLAY) {
			code = 0x48;
		} else if (SYMBOLS.indexOf(c) >= 0) {
			code = SYMBOL_CODES[SYMBOLS.indexOf(c)];
		} else {
			modifier = 0;
			code = 0;
		}
		return new byte[] {modifier, code};
	}

	public static boolean hasNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Creates the app folder and its PDF, Log and Image folders when missing. */
	public static void checkSDSKDirExist() {
		for (String path : new String[] {Global.SKSDDirPath, Global.SKSDDirPDFPath, Global.SKSDDirLogPath, Global.SKSDDirImagePath}) {
			new File(path).mkdirs();
		}
	}

	public static Bitmap getBitmapFromID(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	public static Bitmap loadBitmap(String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap loadBitmapFromAsset(Context context, String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		try {
			InputStream in = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean delFile(String path) {
		return path != null && new File(path).delete();
	}

	/** Empties the folder and keeps it, so that callers can write into it again. */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				}
				file.delete();
			}
		}
		dir.mkdirs();
	}

	public static String getCurrentTimeString(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	public static float coverDPtoPixel(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Opens the address in the browser for the user to read. */
	public static void goWebView(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Sends the problem report: LogCollector gathers the app's log and hands it to a mail app.
	 */
	public static void sendAppInfo(Context context, ContentResolver contentResolver, boolean withLog) {
		LogCollector logCollector = new LogCollector(context);
		if (withLog) {
			logCollector.collect();
		}
		logCollector.sendLog("", "FoneSign " + Global.VersionString, "");
	}
}
