/**
 * Stand-in for Acme's licence server, which registered a device's code. That server can't be had,
 * so this one answers every request, and always refuses.
 */
public class LicenseServer {
	/** True when the server accepts the code for this device: never. */
	public static boolean register(String udid, String code) {
		return false;
	}
}
