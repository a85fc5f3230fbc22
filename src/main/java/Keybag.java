/*
 * Parses a keybag's tag-length-value bytes into top-level attributes and one item map per
 * protection class, then turns a password into unwrapped class keys. unlock must succeed before
 * unwrapFileKey, which otherwise throws InvalidPasswordException. The raw bytes are kept so
 * dataHasSameHash can recognise the same keybag in another backup.
 */
import com.dd.plist.NSData;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** An iOS backup keybag (Manifest.plist BackupKeyBag): TLV items, class keys unlocked by the backup password. */
public class Keybag {
	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException() {
			super("Invalid password");
		}
	}

	private final byte[] data;
	/**
	 * Items before the second UUID tag: the keybag's own settings, such as SALT, ITER, DPSL and
	 * DPIC.
	 */
	private final HashMap<String, byte[]> attrs = new HashMap<String, byte[]>();
	// protection class -> that class's items (UUID, CLAS, WRAP, KTYP, WPKY)
	private final HashMap<Integer, HashMap<String, byte[]>> classKeys = new HashMap<Integer, HashMap<String, byte[]>>();
	// protection class -> unwrapped class key
	private HashMap<Integer, byte[]> unlockedKeys;

	public Keybag(byte[] keybagData) {
		data = keybagData;
		HashMap<String, byte[]> current = null;
		int i = 0;
		// Each item is a 4-byte tag, a 4-byte big-endian length and that many value bytes; fewer
		// than 8 bytes left ends the loop. The first UUID lands in attrs, so class keys begin at
		// the second.
		while (i + 8 <= data.length) {
			String tag = new String(data, i, 4);
			int len = u32(data, i + 4);
			byte[] value = new byte[len];
			System.arraycopy(data, i + 8, value, 0, len);
			i += 8 + len;
			if (tag.equals("UUID") && attrs.containsKey("UUID")) {
				// a further UUID starts the next class key
				addClassKey(current);
				current = new HashMap<String, byte[]>();
			}
			if (current != null)
				current.put(tag, value);
			else
				attrs.put(tag, value);
		}
		// The last class key has no following UUID to close it.
		addClassKey(current);
	}

	private void addClassKey(HashMap<String, byte[]> ck) {
		if (ck != null && ck.containsKey("CLAS"))
			classKeys.put(u32(ck.get("CLAS"), 0), ck);
	}

	private static int u32(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public void unlock(String password) throws InvalidPasswordException {
		byte[] k = password.getBytes(Charset.forName("UTF-8"));
		if (k.length == 0)
			throw new InvalidPasswordException();
		// With DPSL, the password first goes through PBKDF2-HMAC-SHA256 over DPSL salt and DPIC
		// rounds, and that 32-byte result feeds the SHA-1 round below.
		if (attrs.containsKey("DPSL"))
			k = pbkdf2("HmacSHA256", k, attrs.get("DPSL"), u32(attrs.get("DPIC"), 0), 32);
		k = pbkdf2("HmacSHA1", k, attrs.get("SALT"), u32(attrs.get("ITER"), 0), 32);
		HashMap<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
		for (Integer clas : classKeys.keySet()) {
			HashMap<String, byte[]> ck = classKeys.get(clas);
			// Only classes whose WRAP value has bit 2 set are wrapped by the password key, and any
			// failed unwrap means the password is wrong.
			if (ck.containsKey("WRAP") && (u32(ck.get("WRAP"), 0) & 2) != 0) {
				byte[] key = aesUnwrap(k, ck.get("WPKY"));
				if (key == null)
					throw new InvalidPasswordException();
				keys.put(clas, key);
			}
		}
		// Set only after every unwrap succeeded, so a wrong password leaves the keybag as it was.
		unlockedKeys = keys;
	}

	public boolean isUnlocked() {
		return unlockedKeys != null;
	}

	public byte[] unwrapFileKey(byte[] encryptionKey) throws InvalidPasswordException {
		if (!isUnlocked())
			throw new InvalidPasswordException();
		// 4-byte little-endian protection class, then the wrapped key
		int clas = (encryptionKey[0] & 0xff) | ((encryptionKey[1] & 0xff) << 8) | ((encryptionKey[2] & 0xff) << 16) | ((encryptionKey[3] & 0xff) << 24);
		// Example: leading bytes 03 00 00 00 select class 3; a class that was not unlocked gives
		// null.
		byte[] classKey = unlockedKeys.get(clas);
		if (classKey == null)
			return null;
		byte[] wrapped = new byte[encryptionKey.length - 4];
		System.arraycopy(encryptionKey, 4, wrapped, 0, wrapped.length);
		return aesUnwrap(classKey, wrapped);
	}

	/** RFC 3394 unwrap; null when the integrity check fails. */
	private static byte[] aesUnwrap(byte[] kek, byte[] wrapped) {
		try {
			Cipher c = Cipher.getInstance("AESWrap");
			c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
			return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** PBKDF2 over Mac, so the password can be raw bytes. */
	static byte[] pbkdf2(String macAlg, byte[] password, byte[] salt, int iterations, int len) {
		try {
			Mac mac = Mac.getInstance(macAlg);
			mac.init(new SecretKeySpec(password, macAlg));
			byte[] out = new byte[len];
			// Each block is HMAC(salt + 4-byte big-endian block number) XORed with its further
			// iterations, and doFinal resets the Mac so each call is one HMAC. With HmacSHA1 and
			// len 32, block 1 gives 20 bytes and block 2 the last 12.
			for (int block = 1, pos = 0; pos < len; block++) {
				mac.update(salt);
				byte[] u = mac.doFinal(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
				byte[] t = u.clone();
				for (int i = 1; i < iterations; i++) {
					u = mac.doFinal(u);
					for (int j = 0; j < t.length; j++)
						t[j] ^= u[j];
				}
				int n = Math.min(t.length, len - pos);
				System.arraycopy(t, 0, out, pos, n);
				pos += n;
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** AES-256 works without extra JCE policy settings. */
	public static boolean canCheckCryptoKeysWithoutSettings() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") >= 256;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public boolean dataHasSameHash(NSData other) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// digest resets the MessageDigest, so one instance hashes both byte arrays.
			return MessageDigest.isEqual(md.digest(data), md.digest(other.bytes()));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
