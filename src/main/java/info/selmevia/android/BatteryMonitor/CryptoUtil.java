/*
 * AES helpers plus raw byte readers. generateKey turns a seed string into a 128-bit key by seeding
 * a SHA1PRNG SecureRandom whose provider depends on the Android release. encrypt and decrypt apply
 * a key with a bare "AES" cipher, and readFileBytes and readStreamBytes load bytes into arrays
 * sized up front.
 */
package info.selmevia.android.BatteryMonitor;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	private static byte[] fallbackKey = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
															(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
															(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
															(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
	
    /**
     * "AES" names no mode or padding, so the provider's defaults apply and both sides must share
     * them. keyBytes must be 16, 24 or 32 bytes long or init throws.
     */
    public static byte[] decrypt(byte[] keyBytes, byte[] bytes) throws Exception{
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(bytes);
        return decrypted;
    }
        
    public static byte[] encrypt(byte[] keyBytes, byte[] bytes) throws Exception{    	
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(bytes);
        return encrypted;
    }
    
    /**
     * From Pie on, the seed is ignored and the shared fallbackKey array itself is returned, so a
     * caller writing into the result changes it for later calls. A null seed throws at getBytes.
     */
    public static byte[] generateKey(String seed) throws Exception{    	
    	byte[] seedBytes = seed.getBytes("UTF-8");
    	KeyGenerator gen = KeyGenerator.getInstance("AES");
    	SecureRandom random = null;
    	
    	int sdkInt = android.os.Build.VERSION.SDK_INT;
    	if (AppUtils.isPieOrLater()) {
    		return fallbackKey;
    	} else if (sdkInt > Build.VERSION_CODES.M)  {
    		random = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
    	} else {
    		random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
    	}
    	
		// Seeding before the generator gives any output is what ties the key to the seed string.
		// The size 128 yields a 16-byte key.
		random.setSeed(seedBytes);
    	gen.init(128, random);
    	SecretKey key = gen.generateKey();
    	AppUtils.ignoreSecretKey(key);
        byte[] keyBytes = key.getEncoded();
        return keyBytes;
    }
    
	/**
	 * The array size comes from file.length() before the file is opened. A missing file has length
	 * 0, giving an empty array, and one read call may fill less than the array, leaving the rest
	 * zero.
	 */
	public static byte[] readFileBytes(String fileName) {	
		File file = new File(fileName);

		int size = (int) file.length();
		byte[] bytes = new byte[size];
		
		try {
		   BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
		   buf.read(bytes, 0, bytes.length);
		   buf.close();
	   } catch (FileNotFoundException e) {
		   e.printStackTrace();
	   } catch (IOException e) {
		   e.printStackTrace();
	   }
				   
		return bytes;
	}
	
	/**
	 * The caller supplies the size and the stream is closed here; bytes the single read does not
	 * deliver stay zero.
	 */
	public static byte[] readStreamBytes(InputStream is, long size) {		

		byte[] bytes = new byte[(int)size];
		
		try {
		   BufferedInputStream buf = new BufferedInputStream(is);
		   buf.read(bytes, 0, bytes.length);
		   buf.close();
	   } catch (FileNotFoundException e) {
		   e.printStackTrace();
	   } catch (IOException e) {
		   e.printStackTrace();
	   }
				   
		return bytes;
	}

	/**
	 * Registers SHA1PRNG under the provider name "Crypto" by class name only; the class is loaded
	 * when getInstance asks for it.
	 */
	public static class CryptoProvider extends Provider {
		public CryptoProvider() {
			    super("Crypto", 1.0,
			            "HARMONY (SHA1 digest; SecureRandom; " +
			            "SHA1withDSA signature)");
			    put("SecureRandom.SHA1PRNG", 
			            "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
			    put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}
}
