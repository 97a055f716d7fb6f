/*
 * Turns a Base64 string into text by decoding it to bytes, gunzipping those bytes in memory and
 * decoding the result with a charset; the one-argument overload supplies the JVM's default file
 * encoding.
 */
package cn.xiaoneng.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipBase64Decoder {

	/**
	 * 解碼Base64並gzip解壓縮
	 * 
	 * @param encrypted
	 *            待解碼解壓縮字符串
	 * @param charset
	 *            字符串的字符編碼
	 * @return 解壓縮後字符串，讀取失敗時為null
	 * @throws IOException
	 */
	public static final String decodeGzip(String encrypted, String charset) throws IOException {

		// A null input returns null before any decoding is tried.
		if (encrypted == null) {
			return null;
		}

		// Base64解密之後的數據流
		byte[] dec = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
		String decode = null;
		ByteArrayOutputStream out = null;

		ByteArrayInputStream in = null;
		GZIPInputStream gzipIn = null;
		try {
			// 創建輸入輸出流對象
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(dec);
			gzipIn = new GZIPInputStream(in);

			// 申請存儲區域，當試圖從輸入流讀取時，將讀取的數據存儲到這個數組當中
			byte[] buffer = new byte[1024];
			int offset = -1;

			// 開協讀取輸入流中的數值
			while ((offset = gzipIn.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}

			decode = out.toString(charset);
		} catch (IOException e) {
			// decode is assigned only after the whole stream is read, so a read failure yields
			// null here.
			return decode;
		} finally {
			if (gzipIn != null) {
				try {
					gzipIn.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

		}

		return decode;
	}

	/**
	 * 使用系統默認字符編碼，解碼Base64並gzip解壓縮
	 * 
	 * @throws IOException
	 */
	public static final String decodeGzip(String encrypted) throws IOException {
		return decodeGzip(encrypted, System.getProperty("file.encoding"));
	}

}
