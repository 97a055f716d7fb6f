package cn.xiaoneng.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEcbCipher
{

	/**
	 * DES in ECB mode with PKCS5 padding; the key is the first 8 bytes of the key text. The result
	 * is Base64 without line breaks, or null when the text can't be encrypted.
	 */
	public static String encodeString(String key, String text)
	{
		try
		{
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Logger.error("DesEcbCipher # encodeString #", e.toString());
			return null;
		}
	}
}
