import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/** Reads the encryption state of a backup, asks for its password and decrypts its files. */
public class EncryptionReader {
	// backup folder -> unlocked keybag and password, so a folder's password is asked once
	private static final HashMap<File, ImmutablePair<Keybag, String>> unlocked = new HashMap<File, ImmutablePair<Keybag, String>>();

	static NSDictionary readManifestPlist(File dir) {
		try {
			return (NSDictionary) PropertyListParser.parse(new File(dir, "Manifest.plist"));
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isBackupEncrypted(File dir) {
		NSDictionary d = readManifestPlist(dir);
		return d != null && isEncryptedAsBoolean(d.objectForKey("IsEncrypted"));
	}

	static boolean isEncryptedAsBoolean(Object node) {
		return node instanceof NSNumber && ((NSNumber) node).type() == NSNumber.BOOLEAN && ((NSNumber) node).boolValue();
	}

	static boolean hasKeybagInManifest(File dir) {
		NSDictionary d = readManifestPlist(dir);
		return d != null && d.objectForKey("BackupKeyBag") instanceof NSData;
	}

	static ImmutablePair<Keybag, String> getKeybag(File dir, String message, String cancelMessage) {
		return getKeybag(dir, message, cancelMessage, true);
	}

	/**
	 * Asks for the password of the backup in dir until it unlocks the keybag; Cancel gives
	 * ImmutablePair(null, null). With remember, a folder already unlocked is not asked again.
	 */
	static ImmutablePair<Keybag, String> getKeybag(File dir, String message, String cancelMessage, boolean remember) {
		if (remember && unlocked.containsKey(dir))
			return unlocked.get(dir);
		NSDictionary d = readManifestPlist(dir);
		if (d == null || !(d.objectForKey("BackupKeyBag") instanceof NSData))
			return new ImmutablePair<Keybag, String>(null, null);
		// a copy of a keybag already unlocked (a backup made from that one) is not asked again
		for (ImmutablePair<Keybag, String> p : unlocked.values())
			if (remember && p.left.dataHasSameHash((NSData) d.objectForKey("BackupKeyBag")))
				return p;
		byte[] kbData = ((NSData) d.objectForKey("BackupKeyBag")).bytes();
		String msg = message;
		while (true) {
			String password = askPassword(msg, cancelMessage);
			if (password == null)
				return new ImmutablePair<Keybag, String>(null, null);
			Keybag kb = new Keybag(kbData);
			try {
				kb.unlock(password);
			} catch (Keybag.InvalidPasswordException e) {
				msg = "Wrong password.\n" + message;
				continue;
			}
			ImmutablePair<Keybag, String> re = new ImmutablePair<Keybag, String>(kb, password);
			if (remember)
				unlocked.put(dir, re);
			return re;
		}
	}

	/** The password dialog, on the UI thread; null on Cancel. */
	private static String askPassword(final String message, final String cancelMessage) {
		final String[] result = new String[1];
		final Display display = Display.getDefault();
		Runnable r = new Runnable() {
			public void run() {
				result[0] = Util.askForText(null, "Backup password", message + "\n\n" + cancelMessage, SWT.PASSWORD);
			}
		};
		if (display.getThread() == Thread.currentThread())
			r.run();
		else
			display.syncExec(r);
		return result[0];
	}

	/** The plaintext of a record's data file (cut to its length), or null when it can't be read. */
	static InputStream openEncryptedFileForRead(File f, MBDB.Record r, Keybag kb) {
		try {
			// no key, or stored unencrypted: the file as it is
			if (r.encryptionKey == null || f.length() == r.length.longValue())
				return new FileInputStream(f);
			byte[] key = kb.unwrapFileKey(r.encryptionKey);
			if (key == null)
				return null;
			return new BoundedInputStream(new CipherInputStream(new FileInputStream(f), fileCipher(Cipher.DECRYPT_MODE, key)), r.length.longValue());
		} catch (Exception e) {
			return null;
		}
	}

	/** The cipher of a backup's encrypted files and Manifest.db: AES-256-CBC, zero IV, PKCS#7. */
	static Cipher fileCipher(int mode, byte[] key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	/** Writes the plaintext of a record's data file to dest (a plain copy when it isn't encrypted). */
	static void decryptFile(File f, MBDB.Record r, Keybag kb, File dest) throws IOException {
		InputStream in = openEncryptedFileForRead(f, r, kb);
		if (in == null)
			throw new IOException("Cannot decrypt " + f);
		FileUtils.copyInputStreamToFile(in, dest); // closes in
	}
}
