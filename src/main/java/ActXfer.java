import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ActXfer extends BrowserUI implements LocationListener, Reloadable,
		ProgressListener {

	/**
	 * Shared formatter for the backup dates shown in the list, in the default locale's short date
	 * and time style; populateBackupList calls it from its background thread.
	 */
	protected static DateFormat globalShortFormatter = DateFormat
			.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	protected String workingDeviceUDID;
	protected String workingDeviceName;
	protected File workingBackup;
	protected File repairHistoryFile;

	/**
	 * Marker file in a backup folder. setupCopy writes -1 into it when a clean starts, and
	 * finishedCleaning overwrites it with the saved byte count. The list treats any folder that
	 * has it as ours and a negative value as unfinished; checkCleaned uses its presence to skip
	 * analysis.
	 */
	protected static final String CLEAN_MARK_FILENAME = "dat.dpc";

	/**
	 * Folder prefix for every page this class loads or matches by suffix; each page test calls it,
	 * so overriding it moves all pages at once.
	 */
	protected String RES_PREFIX() {
		return "res/actxfer/";
	}

	public ActXfer(Display d) {
		super(d);
		// Constructing the BrowserFunction registers bidToAppName in the page's JavaScript, so the
		// object needs no field to keep it working.
		new LookupAppNameJS(this.myBrowser, "bidToAppName");
	}

	@Override
	public String getInitialURL() {
		return Util.getHTMLResURL(RES_PREFIX() + "repair_welcome.html");
	}

	/**
	 * Every custom link on the pages comes through here. Each handled scheme sets event.doit to
	 * false so the browser never tries to load the made-up URL, and the matching action runs in
	 * its place. Any exception is wrapped and rethrown.
	 */
	@Override
	public void changing(LocationEvent event) {
		if (event.location == null) {
			return;
		}
		try {
			if (event.location.startsWith("bkselect://")
					|| event.location.startsWith("bkadvrpr://")
					|| event.location.startsWith("bkios9sd://")) {
				String locAfter = event.location.substring(11);
				int slashInd = locAfter.indexOf("/");
				int secondInd = locAfter.indexOf("/", slashInd + 1);
				String deviceName = locAfter.substring(0, slashInd);
				String udid = locAfter.substring(slashInd + 1, secondInd);

				deviceName = URLDecoder.decode(deviceName);
				udid = URLDecoder.decode(udid);
				String folderPath = locAfter.substring(secondInd + 1);

				folderPath = URLDecoder.decode(folderPath, "UTF-8");
				final File backupFolder = new File(folderPath);

				workingBackup = backupFolder;
				workingDeviceName = deviceName;
				workingDeviceUDID = udid;
				event.doit = false;
				MBDB.iOSBetaStepDown = event.location
						.startsWith("bkios9sd://");

				if (checkCleaned(workingBackup) == false) {
					myBrowser.setUrl(Util.getHTMLResURL(RES_PREFIX()
							+ "repair_analyze.html"));
				} else {

					if (event.location.startsWith("bkadvrpr")) {
						cleaningBackup = workingBackup;
						myBrowser.setUrl(Util.getHTMLResURL(RES_PREFIX()
								+ "repair_advanced.html"));
					} else {
						cleaningBackup = workingBackup;
						moveToRestoreActivate();
					}
				}
			} else if (event.location.startsWith("bkdelete://")) {
				event.doit = false;
				final String absPath = URLDecoder.decode(
						event.location.substring(11), "UTF-8");
				// open the modal dialog
				this.mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',"
						+ "keyboard: false});"
						+ "$('#delete-modal').modal('show');");
				// Deletes each top-level entry on its own thread so the progress bar can move.
				// Progress is computed before entry ii is removed, so the bar never reaches 100%
				// here. Updates are sent while lastFileProgress is still 0, and after that only
				// when progress has grown by more than half a percent.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							File deleteTarget = new File(absPath);
							// we're going to do some manual deleting so we can
							// give progress updates

							File[] folderFiles = deleteTarget.listFiles();
							final int totalFiles = folderFiles == null ? 0
									: folderFiles.length;
							double lastFileProgress = 0;
							if (folderFiles != null) {
								for (int ii = 0; ii < totalFiles; ii++) {
									double progress = (double) ii
											/ (double) totalFiles * 100.0;
									FileUtils.forceDelete(folderFiles[ii]);
									if (progress - lastFileProgress > .5
											|| lastFileProgress == 0) {
										mainThreadBrowserExec("$('#deleting_bar').css('width', '"
												+ progress + "%');");
										lastFileProgress = progress;
									}
								}
							}
							// Removes the folder itself and anything left in it, then returns to
							// the backup list on the UI thread, which reloads the list without the
							// deleted folder.
							FileUtils.deleteDirectory(deleteTarget);
							// at this point we are done deleting the backup
							// folder
							inMainThread2(new Runnable() {

								@Override
								public void run() {
									ActXfer.this.myBrowser.setUrl(Util
											.getHTMLResURL(RES_PREFIX()
													+ "repair_backup_select.html"));
								}
							}, new Composite[] { myBrowser });
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}).start();
			} else if (event.location.regionMatches(true, 0, "openBackups://", 0, 14)) {
				event.doit = false;
				Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());

			} else if (event.location.startsWith("restore://")) {
				event.doit = false;
				this.moveToRestoreActivate();
			} else if (event.location.startsWith("bksubmit://")) {
				final String tmplocf;
				// Text after the scheme is taken only when the URL is longer than 12 characters;
				// shorter links fall back to a "not given" placeholder before decoding.
				if (event.location.length() > 12) {
					tmplocf = event.location.substring(11);
				} else {
					tmplocf = "not%20given";
				}
				final String locf = URLDecoder.decode(tmplocf, "UTF-8");
				event.doit = false;

				Thread bkreport = new Thread(new Runnable() {

					@Override
					public void run() {
					}
				});
				bkreport.start();
			} else if (event.location.startsWith("dbrhelp://")) {
				String reportToAdd = "";
				// Reads the repair history when one exists and keeps its first 9999 characters if
				// it is longer than 10000; the support page then opens in the external browser.
				if (repairHistoryFile != null) {
					String fileToAppend = FileUtils
							.readFileToString(repairHistoryFile);
					if (fileToAppend.length() > 10000) {
						fileToAppend = fileToAppend.substring(0, 9999);
					}
					reportToAdd = fileToAppend;
				}
				Util.openURLInBrowser("http://acme.example/support.html",
						true);
				event.doit = false;
			} else if (event.location.endsWith(RES_PREFIX() + "register.html")) {
				// reload() only works when the current page is customize.html and throws for any
				// other page, so a successful registration is expected to start from the customize
				// page.
				if (Registration.registerUDID(workingDeviceUDID,
						workingDeviceName, myShell, this)) {
					reload();
				}
				event.doit = false;
			} else if (event.location.contains("licmgmt.html")) {
				Registration.openLicenseManagement();
				event.doit = false;
			} else if (event.location.contains("youtube")) {
				event.doit = true;
			} else if (event.location.startsWith("http://")
					|| event.location.startsWith("https://")) {
				event.doit = false;
				Util.openURLInBrowser(event.location, true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void changed(LocationEvent event) {
	}

	public void changed(ProgressEvent event) {
	}

	/**
	 * Runs after each page finishes loading. ensureJavascript is called first, then the page is
	 * chosen by its file-name suffix. The suffixes include the prefix, so
	 * "res/actxfer/analyze.html" does not match repair_analyze.html; that is why both variants of
	 * each page are listed.
	 */
	@Override
	public void completed(ProgressEvent event) {
		if (myBrowser == null) {
			System.out.println("browser is null, aborting");
			return;
		}
		ensureJavascript();
		String location = myBrowser.getUrl();
		if (location == null) {
			System.out.println("how did we get a null location???");
			return;
		}
		if (location.endsWith(RES_PREFIX() + "backup_select.html")
				|| (location.endsWith(RES_PREFIX() + "repair_backup_select.html"))) {
			populateBackupList();
		} else if (location.endsWith(RES_PREFIX() + "analyze.html")
				|| location.endsWith(RES_PREFIX() + "repair_analyze.html")) {
			analyzeBackup();
		} else if (location.endsWith(RES_PREFIX() + "clean.html")) {
			cleanBackup();
		} else if (location.endsWith(RES_PREFIX() + "customize.html")) {
			customize();
		} else if (location.endsWith(RES_PREFIX() + "activate.html")) {
			formatActivationScreen();
		} else if (location.endsWith(RES_PREFIX() + "restore.html")) {
			validateBackupForRestore();
		} else if (location.endsWith(RES_PREFIX() + "finished.html")
				|| location.endsWith(RES_PREFIX() + "repair_finished.html")) {
			fillInFinished();
		} else if (location.endsWith(RES_PREFIX() + "repair_welcome.html")) {
			fillInWelcome();
		}
	}

	/**
	 * Only the customize page may be reloaded. Loading it again fires completed, which resets
	 * customSettings and fills the page again; any other page throws.
	 */
	@Override
	public void reload() {
		System.out.println("Reload?");
		String current = myBrowser.getUrl();

		if (current.endsWith(RES_PREFIX() + "customize.html")) {
			myBrowser.setUrl(current);
		} else {
			throw new RuntimeException("Browser reload on location" + current);
		}
	}

	/**
	 * Scans the folder on a worker thread so the UI thread stays free while the page's loading bar
	 * advances.
	 */
	private void populateBackupList() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String backupPath = BackupLoader.getBackupPath();
				populateBackupList(new String[] { backupPath });
			}
		});
		t.start();
	}

	private static boolean DONT_USE_DEVICE_NAMES = false;

	/**
	 * For each folder entry it reads the marker, Info.plist, Manifest.plist and, if still needed,
	 * one more file inside the backup to find a name, udid, date, version and encryption state. It
	 * then sorts the results newest first and sends the whole list to the page in one html() call.
	 * Only the first path in the array is read.
	 */
	private void populateBackupList(String[] backupFolderPaths) {
		// only the first path is used
		File backupLoc = new File(backupFolderPaths[0]);

		// listFiles returns null when the folder is missing or can't be read; the empty array lets
		// the page go straight to its finished state with an empty list.
		File[] backupList = backupLoc.listFiles();
		if (backupList == null) {
			backupList = new File[0];
		}
		// Kept as a float so the percentage below is not cut off by integer division: with 3
		// entries the bar moves to 33.33%, 66.67% and 100%.
		float listNums = backupList.length;

		ArrayList<HashMap> values = new ArrayList<HashMap>();
		for (int ii = 0; ii < backupList.length; ii++) {
			File currBackup = backupList[ii];
			boolean unfinished = false;
			boolean ourBackup = false;

			// Any failure reading the marker skips the entry entirely. An empty marker makes
			// readLine return null, parseLong throws, and that folder is left out of the list.
			try {
				File unfinishedMarker = new File(currBackup, CLEAN_MARK_FILENAME);
				if (unfinishedMarker.exists()) {
					ourBackup = true;
					// a negative value marks a backup we didn't finish
					BufferedReader br = new BufferedReader(new FileReader(
							unfinishedMarker));
					String readLine = br.readLine();
					long value = Long.parseLong(readLine);
					if (value < 0) {
						unfinished = true;
					}
					br.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			String deviceName = "Unknown Device Name";
			String actualDeviceName;
			String deviceUUID = null;
			String backupDate = globalShortFormatter.format(new Date(currBackup
					.lastModified()));
			Date actualBackupDate = null;
			boolean hasGoodDeviceName = false;
			// Stays true unless Manifest.plist has IsEncrypted set to true. While true, the entry
			// shows the warning icon and the "not encrypted" note.
			boolean oldOSType = true;
			String actualIOSVersion = "8.0.0";

			File infoPlist = new File(currBackup, "Info.plist");
			// A folder with neither Info.plist nor the marker is still listed as a possibly
			// corrupt backup, with hasGoodDeviceName set so the manifest name does not replace
			// that label; plain files are skipped.
			if (!infoPlist.exists() && !ourBackup) {
				// not a valid backup, but would like to process with manifest
				// plist
				if (currBackup.isDirectory()) {
					hasGoodDeviceName = true;
					deviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup"
							: "Possible Corrupt Backup Folder with folder name: "
									+ currBackup.getName();
				} else {
					continue;
				}
			}
			actualDeviceName = deviceName;

			File manifestPlist = new File(currBackup, "Manifest.plist");

			try {
				if (infoPlist.exists()) {
					NSDictionary rootDict = (NSDictionary) PropertyListParser
							.parse(infoPlist);
					NSString n = (NSString) rootDict.objectForKey("Display Name");
					if (null != n) {
						deviceName = n.toString();
						hasGoodDeviceName = true;
					}
					NSString n2 = (NSString) rootDict.objectForKey("Device Name");
					if (null != n2) {
						actualDeviceName = n2.toString();
					} else {
						actualDeviceName = deviceName;
					}
					NSString udid = (NSString) rootDict
							.objectForKey("Unique Identifier");
					if (udid != null) {
						deviceUUID = udid.toString().toUpperCase();
					}
					NSDate date = (NSDate) rootDict.objectForKey("Last Backup Date");
					if (date != null) {
						actualBackupDate = date.getDate();
						backupDate = globalShortFormatter.format(actualBackupDate);
					}
					NSString productVersion = (NSString) rootDict
							.objectForKey("Product Version");
					if (productVersion != null) {
						actualIOSVersion = productVersion.toString();
					}
					rootDict = null;
					// Drops the parsed dictionary and asks for a collection before the next,
					// possibly large, plist is parsed.
					System.gc();
				}

				// oldOSType is still true here because only this block changes it, so
				// Manifest.plist is read for every entry that has one; this is where the
				// encryption flag comes from.
				if (actualBackupDate == null
						|| deviceUUID == null
						|| hasGoodDeviceName == false
						|| oldOSType
						)
				{
					if (manifestPlist.exists()) {
						NSDictionary rootDict = (NSDictionary) PropertyListParser
								.parse(manifestPlist);
						if (rootDict != null) {
							if (rootDict.containsKey("IsEncrypted")) {
								NSObject encryptionObj = rootDict
										.objectForKey("IsEncrypted");
								if (encryptionObj instanceof NSNumber) {
									NSNumber encryptionNum = (NSNumber) encryptionObj;
									// Only an NSNumber is used; any other type leaves oldOSType
									// true, so the backup is shown as unencrypted.
									oldOSType = !encryptionNum.boolValue();
								}
							}
							if (actualBackupDate == null) {
								NSDate date = (NSDate) rootDict.objectForKey("Date");
								if (date != null) {
									actualBackupDate = date.getDate();
									backupDate = globalShortFormatter
											.format(actualBackupDate);
								}
							}
							// Lockdown values fill only the gaps left by Info.plist: the udid when
							// none was found and the name when no good name was set.
							NSDictionary ld = (NSDictionary) rootDict
									.objectForKey("Lockdown");
							if (ld != null) {
								if (deviceUUID == null) {
									NSString udid = (NSString) ld
											.objectForKey("UniqueDeviceID");
									if (udid != null) {
										deviceUUID = udid.toString().toUpperCase();
									}
								}
								if (hasGoodDeviceName == false) {
									NSString nameObj = (NSString) ld
											.objectForKey("DeviceName");
									if (nameObj != null) {
										deviceName = nameObj.toString();
										actualDeviceName = deviceName;
									}
								}
							}
						}
					}
				}

				// If neither plist gave a udid, one is read from additionalInfo/udid in a
				// fixed-name file inside the backup. Errors there are printed and ignored.
				if (deviceUUID == null) {
					// fall back to the udid stored inside the backup itself
					File maybeUnencBackup = new File(currBackup,
							"a8be21ab738689d12592dcc4ead78c1c540ca1ee");
					try {
						if (maybeUnencBackup.exists()) {
							NSDictionary rootDict = (NSDictionary) PropertyListParser
									.parse(maybeUnencBackup);
							if (rootDict != null) {
								NSDictionary dict = (NSDictionary) rootDict
										.objectForKey("additionalInfo");
								if (dict != null) {
									NSString udid = (NSString) dict.objectForKey("udid");
									if (udid != null) {
										deviceUUID = udid.toString().toUpperCase();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Placeholder udid so the link and the registration check always get a non-null
				// value.
				if (deviceUUID == null) {
					deviceUUID = "missing_udid";
				}
				if (actualDeviceName == null) {
					actualDeviceName = "iOS Device";
				}
			} catch (Exception e) {
			}

			if (unfinished) {
				deviceName = "UNFINISHED ACTIVITY BACKUP: " + deviceName;
			}
			HashMap itemValues = new HashMap();
			itemValues.put("deviceName", deviceName);
			itemValues.put("actualDeviceName", actualDeviceName);
			itemValues.put("deviceUDID", deviceUUID);
			itemValues.put("backupDate", backupDate);
			itemValues.put("productVersion", actualIOSVersion);
			itemValues.put("unfinished", new Boolean(unfinished));
			itemValues.put("tooOld", new Boolean(oldOSType));
			itemValues.put("ours", new Boolean(ourBackup));
			itemValues.put("parentAbsPath", currBackup.getAbsolutePath());
			if (actualBackupDate != null) {
				itemValues.put("actualBackupDate", actualBackupDate);
			}

			values.add(itemValues);

			// Percent after this entry; for example, the second of 8 entries gives 200 / 8 = 25%.
			float backupPercent = (100 * (ii + 1)) / listNums;
			mainThreadBrowserExec("$('#loading_bar').css('width', '"
					+ backupPercent + "%');");
		}

		// Newest first by the real backup date. Entries without a date sort after all dated ones
		// and keep their order among themselves, since Collections.sort is stable.
		Collections.sort(values, new Comparator<HashMap>() {

			@Override
			public int compare(HashMap o1, HashMap o2) {
				Date datea = (Date) o1.get("actualBackupDate");
				Date dateb = (Date) o2.get("actualBackupDate");
				if (datea == null && dateb == null) {
					return 0;
				}
				if (datea == null) {
					return 1;
				}
				if (dateb == null) {
					return -1;
				}
				return dateb.compareTo(datea);
			}

			public boolean equals(HashMap o1, HashMap o2) {
				Date datea = (Date) o1.get("actualBackupDate");
				Date dateb = (Date) o2.get("actualBackupDate");
				if (datea == null || dateb == null) {
					if (datea == dateb) {
						return true;
					} else {
						return false;
					}
				} else {
					return datea.equals(dateb);
				}
			}
		});

		// Capacity guess of about 300 characters per entry plus room for the wrapper, so the
		// builder rarely has to grow.
		StringBuilder javascriptCall = new StringBuilder(values.size() * 300
				+ 500);

		// The whole list is one double-quoted JavaScript string. HTML attributes therefore use
		// single quotes, and the button's onclick uses \\\" so the JS string contains \". Text
		// values are HTML-escaped first and then ECMAScript-escaped so they are safe in both
		// layers.
		javascriptCall.append("$('#backup_list').html(\"");
		for (HashMap itemValues : values) {
			boolean unfinished = ((Boolean) itemValues.get("unfinished"))
					.booleanValue();
			boolean oldOSType = ((Boolean) itemValues.get("tooOld"))
					.booleanValue();
			boolean ourBackup = ((Boolean) itemValues.get("ours"))
					.booleanValue();
			String backupDate = (String) itemValues.get("backupDate");
			String deviceName = (String) itemValues.get("deviceName");
			String deviceUUID = (String) itemValues.get("deviceUDID");
			String parentAbsPath = (String) itemValues.get("parentAbsPath");
			String actualDeviceName = (String) itemValues.get("actualDeviceName");
			String actualIOSVersion = (String) itemValues.get("productVersion");

			if (deviceUUID == null) {
				deviceUUID = "missing_udid";
			}
			if (DONT_USE_DEVICE_NAMES) {
				deviceName = "Backup";
				actualDeviceName = "iPhone";
			}
			if (actualDeviceName == null) {
				actualDeviceName = "iOS Device";
			}

			// An unfinished entry has no href, so it can't be selected. Because an unfinished
			// entry always has a marker, it still gets the delete button below.
			if (unfinished) {
				javascriptCall.append("<a class='list-group-item'");
			} else {
				javascriptCall.append("<a class='list-group-item' ");
				javascriptCall
						.append("href='bkselect://");
				try {
					javascriptCall
							.append(URLEncoder.encode(actualDeviceName));
					javascriptCall.append("/");
					javascriptCall.append(URLEncoder.encode(deviceUUID));
					javascriptCall.append("/");
					javascriptCall.append(URLEncoder.encode(parentAbsPath,
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			javascriptCall.append("'>");
			javascriptCall.append("<div class='media'>");
			if (ourBackup) {
				try {
					javascriptCall
							.append(
									"<button onclick=\\\"window.location='bkdelete://")
							.append(URLEncoder.encode(parentAbsPath, "UTF-8"))
							.append("'; return false;")
							.append("\\\" class='btn pull-right btn-default'>")
							.append("Delete this backup ")
							.append("<span class='glyphicon glyphicon-trash'></span>")
							.append("</button>");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			if (oldOSType) {
				javascriptCall
						.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
			} else {
				javascriptCall
						.append("<img class='media-item pull-left' src='iphone_plain.png' />");
			}
			javascriptCall.append("<h4 class='list-group-item-heading'>");
			javascriptCall.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils
					.escapeHtml4(deviceName)));
			// The date is shown only for backups that aren't ours.
			if (!ourBackup) {
				javascriptCall.append(" - ");
				javascriptCall.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils
						.escapeHtml4(backupDate)));
			}
			javascriptCall.append("</h4>");
			if (unfinished) {
				javascriptCall
						.append("<p class='list-group-item-text'>This is a backup we were "
								+ "cleaning and didn't get to finish. All you can do with this "
								+ "is erase it.</p>");
			} else {
				if (ourBackup) {
					javascriptCall
							.append("<p class='list-group-item-text'>This is a backup created by ");
					javascriptCall.append(Util.getProductName());
					javascriptCall
							.append(", you can click on this to continue where we left off"
									+ " or delete this backup.</p>");
				}
				if (oldOSType) {
					javascriptCall
							.append("<p class='list-group-item-text'>This backup is not encrypted"
									+ " and won't contain health and activity data.</p>");
				}
			}
			javascriptCall
					.append("<p><small>The folder name for this backup is: ");
			javascriptCall.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils
					.escapeHtml4(FilenameUtils.getName(parentAbsPath))));
			javascriptCall.append("</small></p>");
			javascriptCall.append("</div>");
			javascriptCall.append("</a>");
		}
		javascriptCall.append("\");");
		mainThreadBrowserExec(javascriptCall);
		mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
	}

	private void analyzeBackup() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				populateAnalyzePage();
			}
		});
		t.start();
	}

	/**
	 * Shows the device name in the title, reads the manifest, and runs the analysis with
	 * allowAnyDeviceName false, so a missing manifest only lists which metadata files exist.
	 */
	private void populateAnalyzePage() {
		mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); "
				+ "$('#analyze_title').html('Review of backup in "
				+ "<span class=\\'phone_name\\'>"
				+ StringEscapeUtils.escapeEcmaScript(StringEscapeUtils
						.escapeHtml4(workingDeviceName)) + "</span>');");

		MBDB manifest = MBDB.readBackupManifest(this.workingBackup);
		doRepairAnalyze(manifest, workingBackup, false);
	}

	/**
	 * Index into the class list below; static, so all callers share one rotation.
	 */
	static private int _colorSwitch = 0;
	static private String[] _colorSwitchColors = {
			"", "progress-bar-success", "progress-bar-warning",
			"progress-bar-info", "progress-bar-danger" };

	/**
	 * Returns the classes in turn and wraps around: "", success, warning, info, danger, then ""
	 * again on the sixth call.
	 */
	static String nextProgressBarColor() {
		String theColor = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return theColor;
	}

	/**
	 * Sums file lengths, recursing into every entry that is not a regular file.
	 */
	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	/**
	 * Runs at the end of the analysis and turns the Next and Back buttons back on.
	 */
	public void populateDiskInfo(long needRem) {
		File bkRoot = new File(BackupLoader.getBackupPath());
		bkRoot.getUsableSpace();
		StringBuilder sb = new StringBuilder();
		sb.append("$('#next_button').removeClass('disabled');");
		sb.append("$('#back_button').removeClass('disabled');");
		mainThreadBrowserExec(sb);
	}

	/**
	 * True for records needed for health data, SMS, or voicemail.
	 */
	private boolean isActXFerFile(MBDB.Record thisRecord) {
		return thisRecord.isNeededForHealthData() || thisRecord.isSMSFile()
				|| thisRecord.isVoicemail();
	}

	/**
	 * Checks every record in the manifest and reports the problems on the analyze page. A file can
	 * be missing, the wrong length, have a wrong hash, or lack a key in an encrypted backup.
	 * Returns true when any of these turn up, or when a Snapshot folder or a bad file name is
	 * found. With no manifest, it either builds a blank one, when allowAnyDeviceName is true, or
	 * shows the missing-metadata list and returns false.
	 */
	protected boolean doRepairAnalyze(MBDB manifest, File backupFolder,
			boolean allowAnyDeviceName) {
		if (manifest == null) {
			if (allowAnyDeviceName) {
				mainThreadBrowserExec("$('#rebuild_mbdb').show();");
				manifest = MBDB.createBlankManifest(backupFolder);
			} else {
				showMissingMetaInfo(backupFolder);
				return false;
			}
		}

		final long recordCount = manifest.getRecordCount();
		final long NUM_BARS = 16;

		// The bar advances 5% every recordCount/16 records, starting at 20%. With 1600 records,
		// updateLength is 100, and curr = 0, 100, …, 1500 gives 20%, 25%, …, 95%. With fewer than
		// 16 records, every record is a step.
		long updateLength = NUM_BARS > recordCount ? 1
				: recordCount / NUM_BARS;
		// percent the loading bar advances per update step
		final double LOADER_STEP = 5.0;
		long missingSize = 0;

		boolean hasErrors = false;
		boolean foundMissing = false;

		// build up the incorrect files summary one piece at a time
		StringBuilder memErrors = new StringBuilder(
				"$('#incorrect_summary').append('");
		boolean memErrorsFound = false;

		// this is used to hold the html contents of file length problems.
		StringBuilder fileLenErrors = new StringBuilder(
				"$('#incorrect_size').append('");
		boolean foundFileLengthError = false;

		boolean foundEncrNoKey = false;
		boolean foundBadFieldname = false;

		// No destination is given; the cache is only used here to get the original folder for the
		// app list.
		CopyCache cache = new CopyCache(backupFolder, null);
		boolean backupEncrypted = EncryptionReader
				.isBackupEncrypted(backupFolder);
		// hasEncr comes from the manifest's entries, while backupEncrypted comes from
		// EncryptionReader. A manifest with encrypted entries but no keybag gets its own warning.
		boolean hasEncr = manifest.hasEncryptedEntries();
		if (manifest.hasNeededKeyboardDirectories() == false) {
			mainThreadBrowserExec("$('#missing_kb_settings').show();");
		}
		if (hasEncr) {
			if (EncryptionReader.hasKeybagInManifest(backupFolder) == false) {
				showMissingManifestForEncrypted();
			}
		}

		// getBackupApps returns null only when the folder is not a directory. For any existing
		// folder hasApps is true, so with an empty app list every app or group domain is reported
		// as not installed.
		NSDictionary backupApps = getBackupApps(cache.getOriginalBKFolder());
		boolean hasApps = false;
		if (backupApps != null) {
			hasApps = true;
		}
		ArrayList<String> domainsAlreadyFlagged = null;
		if (hasApps) {
			domainsAlreadyFlagged = new ArrayList<String>();
		}

		boolean foundMissingReplaceable = false;
		for (long curr = 0; curr < recordCount; curr++) {
			if (curr % updateLength == 0) {
				long displayCurr = 20 + (long) ((curr / updateLength) * LOADER_STEP);
				mainThreadBrowserExec("$('#loading_bar').css('width', '"
						+ displayCurr + "%');");
			}
			MBDB.Record thisRecord = manifest.get((int) curr);
			// A bad file name counts as an error and skips every other check for that record.
			if (thisRecord.hasValidFilename() == false) {

				System.out.println("too long: " + thisRecord.domain + " "
						+ thisRecord.path);
				foundBadFieldname = true;
				hasErrors = true;
				continue;
			}
			if (thisRecord.isBackedUpFile() == false) {
				continue;
			}

			// In an encrypted backup, a file record without a key can't be restored, so it is
			// flagged and skipped.
			if (backupEncrypted) {
				if (thisRecord.hasEncryptionKey() == false) {
					foundEncrNoKey = true;
					hasErrors = true;
					continue;
				}
			}

			final File foundFile = new File(backupFolder,
					thisRecord.backupLocation());
			// Only one problem is reported per record, in this order: missing file (its length is
			// added to missingSize), wrong length, then wrong hash.
			if (foundFile.exists() == false) {
				foundMissing = true;
				hasErrors = true;

				if (thisRecord.length != null) {
					missingSize += thisRecord.length.longValue();
				}
			} else if (thisRecord.checkRecordLength(backupFolder) == false) {
				fileLenErrors.append("<li class=\"list-group-item\"> ");
				if (thisRecord.domain != null) {
					fileLenErrors
							.append(StringEscapeUtils.escapeEcmaScript(thisRecord.domain))
							.append("    ");
				}
				if (thisRecord.path != null) {
					fileLenErrors.append(StringEscapeUtils.escapeEcmaScript(thisRecord.path));
				}
				fileLenErrors.append("</li>");
				foundFileLengthError = true;

				if (fileLenErrors.length() > 5000) {
					foundFileLengthError = false;
					fileLenErrors.append("'); $('#incorrect_size').show(); ");
					mainThreadBrowserExec(fileLenErrors);
					fileLenErrors = new StringBuilder(
							"$('#incorrect_size').append('");
				}
			} else if (thisRecord.dataHash != null
					&& thisRecord.dataHash.length != 0) {
				try {
					byte[] actualDigest = MBDB.Record
							.shaDigestFile(foundFile);
					if (actualDigest != null
							&& !Arrays.equals(thisRecord.dataHash, actualDigest)) {
						memErrors.append("<li class=\"list-group-item\">");
						if (thisRecord.domain != null) {
							memErrors
									.append(StringEscapeUtils.escapeEcmaScript(thisRecord.domain))
									.append("    ");
						}
						if (thisRecord.path != null) {
							memErrors.append(StringEscapeUtils.escapeEcmaScript(thisRecord.path));
						}
						memErrors.append("</li>");
						memErrorsFound = true;
						if (memErrors.length() > 5000) {
							memErrorsFound = false;
							memErrors
									.append("'); $('#incorrect_summary').show(); ");
							mainThreadBrowserExec(memErrors);
							memErrors = new StringBuilder(
									"$('#incorrect_summary').append('");
						}
					}
				} catch (IOException e) {
					foundMissing = true;
					hasErrors = true;
				}
			}

			// Each app domain missing from the backup's app list is reported once, using
			// domainsAlreadyFlagged, even though many of its records reach this point.
			if (hasApps) {
				String domain = thisRecord.getAppOrGroupDomain();
				if (domain != null) {
					if (backupApps.containsKey(domain) == false) {
						if (domainsAlreadyFlagged.contains(domain) == false) {
							StringBuilder sb = new StringBuilder(
									"$('#not_installed').show(); $('#not_installed').append('");
							sb.append(
									"<li class=\"text-danger list-group-item\">")
									.append(StringEscapeUtils.escapeEcmaScript(thisRecord.domain))
									.append("</li>");
							sb.append("');");
							mainThreadBrowserExec(sb);
							domainsAlreadyFlagged.add(domain);
						}
					}
				}
			}
		}

		// Health data is available only in encrypted backups, so encryption alone decides which
		// notice is shown.
		if (backupEncrypted) {
			mainThreadBrowserExec("$('#has_health').show();");
		} else {
			mainThreadBrowserExec("$('#no_health').show();");
		}
		File snapshotDir = new File(backupFolder, "Snapshot");
		// A leftover Snapshot folder counts as a problem to repair.
		if (snapshotDir.exists()) {
			mainThreadBrowserExec("$('#has_snapshot').show();");
			hasErrors = true;
		}
		if (foundMissing) {
			mainThreadBrowserExec("$('#missing_files').show();");
		}
		if (foundEncrNoKey) {
			mainThreadBrowserExec("$('#not_encrypted').show();");
		}
		if (foundBadFieldname) {
			mainThreadBrowserExec("$('#long_names').show();");
		}
		// send what is left of the length and hash lists
		if (foundFileLengthError) {
			mainThreadBrowserExec(fileLenErrors.append("'); $('#incorrect_size').show(); "));
		}
		if (memErrorsFound) {
			mainThreadBrowserExec(memErrors.append("'); $('#incorrect_summary').show(); "));
		}

		mainThreadBrowserExec("$('#loading_info').hide(); $('#analysis_results').show();");

		populateDiskInfo(missingSize);
		return hasErrors;
	}

	/**
	 * Lists which of Info.plist, Manifest.plist and the manifest database exist. Either
	 * Manifest.mbdb or Manifest.db counts as the database. It then shows the results with Next
	 * disabled, so the user can only go back.
	 */
	private void showMissingMetaInfo(File backupFolder) {
		StringBuilder sb = new StringBuilder(
				"$('#missing_meta_info').append(\"");
		File infoPlist = new File(backupFolder, "Info.plist");
		File manifestMbdb = new File(backupFolder, "Manifest.mbdb");
		File manifestDb = new File(backupFolder, "Manifest.db");
		File manifestPlist = new File(backupFolder, "Manifest.plist");

		if (infoPlist.exists()) {
			sb.append("<li class='list-group-item'>Info.plist exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}

		if (manifestPlist.exists()) {
			sb.append("<li class='list-group-item '>Manifest.plist exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
		}

		if (manifestMbdb.exists() || manifestDb.exists()) {
			sb.append("<li class='list-group-item '>Manifest database exists.</li>");
		} else {
			sb.append("<li class='list-group-item '>Manifest database is missing.</li>");
		}

		sb.append("\");");

		mainThreadBrowserExec(sb);
		mainThreadBrowserExec("$('#missing_meta').show();$('#loading_info').hide(); $('#analysis_results').show();  $('#back_button').removeClass('disabled'); $('#next_button').addClass('disabled');");
	}

	private void showMissingManifestForEncrypted() {
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
	}

	/**
	 * The folder being built or restored: either the new copy from setupCopy or, for an
	 * already-cleaned backup, the selected folder itself.
	 */
	protected File cleaningBackup;
	/**
	 * Bytes of backed-up files left out of the copy. The marker file stores it and the activation
	 * and finished pages show it.
	 */
	protected long savings;
	/**
	 * _numFilesProcessed divided by _numTotalFiles gives the progress ratio for the cleaning
	 * status updates.
	 */
	protected long _numFilesProcessed;
	protected long _numTotalFiles;
	protected HashMap<String, Long> savingsGroups;

	private static final boolean CHECK_DECRYPTION = false;
	private static final boolean CHECK_LONG_NAMES = true;
	private static final boolean VERIFY_DOMAIN_ENTRIES = true;
	private static final boolean INSERT_PARENT_FOLDERS = true;
	private static final boolean CHECK_RELATIVE_PATHS = false;
	private static final boolean CHECK_DUPLICATE_ENTRIES = false;
	private static final boolean CHECK_DUPLICATE_IDS = false;
	private static final boolean CHECK_FOR_SNAPSHOT = true;
	private static final boolean INSERT_FILES = false;
	private static final boolean BIG_IMAGE_CRAWL = false;
	private static final boolean ENCRYPT_PLAIN_FILES = true;
	private static final boolean STRIP_APP_SYMLINKS = false;
	private static final boolean CHECK_OTHER_PASSWORDS = false;
	private static final boolean STRIP_SETTINGS = false;
	private static final boolean STRIP_NON_SMS = false;
	private static final boolean STRIP_NON_SPECIFIC_APPS = false;
	private static final boolean STRIP_TO_MINIMUM = false;
	private static final boolean STRIP_PHOTOS = false;
	public static final boolean OVERRIDE_SPACE_CHECK = true;
	private static final boolean COPY_NOT_LINK = false;
	public static final boolean REBUILD_MBDB = false;
	private static final boolean COPY_BORROWED_BK_FILES = true;
	private static final boolean HEALTH_ONLY = true;
	private CustomizationSettings customSettings;
	private static final boolean ADD_LIBRARY_KEYBOARD = true;

	/**
	 * Called from JavaScript as customize(name, checked) each time an option on the customize page
	 * changes. It holds the category flags, the chosen app bundle ids and the extra choice items
	 * that isFileAllowed checks.
	 */
	public static class CustomizationSettings extends BrowserFunction {
		public boolean sms = false;
		public boolean voicemail = false;
		public boolean health = true;
		public boolean whatsapp = false;
		public boolean photos = false;

		public Set<String> bundleIds = new TreeSet<String>();
		/**
		 * Every data-container app found in the backup, filled by customize(); "all-apps" copies
		 * it into bundleIds.
		 */
		public Set<String> allBundleIds = new TreeSet<String>();
		public CustomizationItem[] choices = {
				new CISpringboardLayoutAndBookmarks(), new CISafariBookmarks(),
				new CIContacts(), new CIAccessibility(), new CIVoiceMemos(),
				new CINotes(), new CICallHistory(), new CITextMessageDB(),
				new CIEmailAccounts(), new CIKeychainBackup(),
				new CIBlockList() };

		CustomizationSettings(Browser b, String name) {
			super(b, name);
		}

		/**
		 * Returns every option to its default and replaces the bundle-id sets with new ones rather
		 * than clearing the old ones; customize() calls it on each visit to the page.
		 */
		public void reset() {
			sms = false;
			voicemail = false;
			health = true;
			whatsapp = false;
			photos = false;
			bundleIds = new TreeSet<String>();
			allBundleIds = new TreeSet<String>();
			for (CustomizationItem item : choices) {
				item.isEnabled = item.getIsEnabledDefault();
			}
		}

		/**
		 * arguments[0] is the option name and arguments[1] its new checked state. A null name is
		 * ignored. "all-apps" selects or clears every app at once.
		 */
		@Override
		public Object function(Object[] arguments) {
			String thing = (String) arguments[0];
			Boolean value = (Boolean) arguments[1];
			System.out.println("thing: " + thing + " " + value);

			if (thing == null) {
				return null;
			}
			if (thing.equals("health")) {
				health = value.booleanValue();
			} else if (thing.equals("sms")) {
				sms = value.booleanValue();
			} else if (thing.equals("voicemail")) {
				voicemail = value.booleanValue();
			} else if (thing.equals("whatsapp")) {
				whatsapp = value.booleanValue();
			} else if (thing.equals("photos")) {
				photos = value.booleanValue();
			} else if (thing.equals("all-apps")) {
				if (value == true) {
					bundleIds.addAll(allBundleIds);
				} else {
					bundleIds.clear();
				}
			} else if (value) {
				bundleIds.add(thing.intern());
			} else {
				bundleIds.remove(thing);
			}

			// A name can also match a choice item's jslabel, which turns that item on or off.
			for (CustomizationItem item : choices) {
				if (item.jslabel.equals(thing)) {
					item.isEnabled = value;
				}
			}
			return null;
		}

		/**
		 * Decides whether a record is copied into the cleaned backup. Records without a domain or
		 * path are dropped. Records needed for a valid backup are always kept, and with no
		 * settings everything is kept. After that, a record is kept if any enabled category or
		 * choice claims it, or if it belongs to a selected app.
		 */
		private static boolean isFileAllowed(MBDB.Record record,
				CustomizationSettings settingsToCheck) {
			if (record.domain == null || record.path == null) {
				return false;
			}
			if (record.isNeededForNoErrors()) {
				return true;
			}
			if (settingsToCheck == null) {
				return true;
			}

			if (settingsToCheck.sms && record.isSMSFile()) {
				return true;
			}
			if (settingsToCheck.voicemail && record.isVoicemail()) {
				return true;
			}
			if (settingsToCheck.health && record.isNeededForHealthData()) {
				return true;
			}
			if (settingsToCheck.photos && record.isCameraRoll()) {
				return true;
			}
			if (settingsToCheck.whatsapp && record.isWhatsApp()) {
				return true;
			}
			for (CustomizationItem item : settingsToCheck.choices) {
				if (item.isEnabled) {
					if (item.isFileMember(record)) {
						return true;
					}
				}
			}
			// A substring test: a selected "com.example.app" keeps domain
			// "AppDomain-com.example.app" and also "AppDomain-com.example.apps".
			if (record.isAppOrGroupDomain()) {
				for (String bundleId : settingsToCheck.bundleIds) {
					if (record.domain.contains(bundleId)) {
						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * The settings object is created once and registered as the page's customize function, then
	 * reset on each visit. The worker thread sets each checkbox from the settings. In trial mode,
	 * every option except health is disabled, and a choice item is disabled only if it is not
	 * allowed in trial. The thread then adds one row per app in the backup.
	 */
	private void customize() {
		if (customSettings == null) {
			customSettings = new CustomizationSettings(myBrowser, "customize");
		}
		customSettings.reset();
		new Thread(new Runnable() {

			@Override
			public void run() {
				mainThreadBrowserExec("$('#health').prop('checked', "
						+ customSettings.health + ");");
				mainThreadBrowserExec("$('#sms').prop('checked', "
						+ customSettings.sms + ");");
				mainThreadBrowserExec("$('#voicemail').prop('checked', "
						+ customSettings.voicemail + ");");
				mainThreadBrowserExec("$('#whatsapp').prop('checked', "
						+ customSettings.whatsapp + ");");
				mainThreadBrowserExec("$('#photos').prop('checked', "
						+ customSettings.photos + ");");
				boolean isUnregistered = Registration
						.isTrialForUDID(workingDeviceUDID);
				mainThreadBrowserExec("$('#health').prop('disabled', "
						+ (false) + ");");
				mainThreadBrowserExec("$('#sms').prop('disabled', "
						+ (isUnregistered) + ");");
				mainThreadBrowserExec("$('#voicemail').prop('disabled', "
						+ (isUnregistered) + ");");
				mainThreadBrowserExec("$('#whatsapp').prop('disabled', "
						+ (isUnregistered) + ");");
				mainThreadBrowserExec("$('#photos').prop('disabled', "
						+ (isUnregistered) + ");");
				mainThreadBrowserExec("$('#all-apps').prop('disabled', "
						+ (isUnregistered) + ");");

				StringBuilder sb = new StringBuilder(100);
				for (CustomizationItem item : customSettings.choices) {
					sb.delete(0, sb.length());
					sb.append("$('#");
					sb.append(item.jslabel);
					sb.append("').prop('checked', ");
					sb.append(item.isEnabled);
					sb.append(");");
					sb.append("$('#");
					sb.append(item.jslabel);
					sb.append("').prop('disabled', ");
					sb.append(item.isEnabledTrial() == false
							&& isUnregistered);
					sb.append(");");
					mainThreadBrowserExec(sb);
				}
				sb = null;

				System.out.println("Trial? " + isUnregistered);

				// Per-device trials ask for a code. Other trials show how many activations are
				// left and swap the activate button for refresh when none remain.
				if (isUnregistered) {
					if (Registration.isPerDeviceTrial()) {
						mainThreadBrowserExec("$('#need_code').show();");
					} else {
						StringBuffer toProcess = new StringBuffer(
								"$('#need_activation').show();");
						long remain = Registration.remainingActivations();
						toProcess.append("$('#num_activations').text('");
						toProcess.append(Long.toString(remain, 10));
						toProcess.append("');");
						if (remain <= 0) {
							toProcess.append("$('#activate_button').hide();");
							toProcess.append("$('#refresh_button').show();");
						}
						mainThreadBrowserExec(toProcess.toString());
					}
				}

				// Only entries whose ContainerContentClass is "Data/Application" are offered. They
				// are sorted by bundle id and recorded in allBundleIds so "all-apps" can select
				// them.
				NSDictionary backupApps = getBackupApps(workingBackup);
				if (backupApps != null) {
					ArrayList<String> bids = new ArrayList<String>(backupApps
							.keySet().size());
					for (String s : backupApps.keySet()) {
						NSObject value = backupApps.objectForKey(s);
						if (value instanceof NSDictionary) {
							NSDictionary asDict = (NSDictionary) value;
							NSObject containerObj = asDict
									.objectForKey("ContainerContentClass");
							if (containerObj != null) {
								if ("Data/Application".equals(containerObj
										.toString())) {
									bids.add(s);
								}
							}
						}
					}
					Collections.sort(bids);
					for (String bid : bids) {
						String internForever = bid.intern();
						customSettings.allBundleIds.add(internForever);
						StringBuilder appbid = new StringBuilder(1024);
						appbid.append("dataddBundle('");
						appbid.append(StringEscapeUtils.escapeEcmaScript(internForever));
						appbid.append("', '");
						appbid.append(StringEscapeUtils.escapeEcmaScript(internForever));
						appbid.append("');");
						mainThreadBrowserExec(appbid);
					}
				}

				if (isUnregistered == false) {
					mainThreadBrowserExec("$('.trialmode').hide();");
				}
				mainThreadBrowserExec("$('.optrial').prop('disabled', "
						+ isUnregistered + ");");
			}
		}).start();
	}

	/**
	 * On a worker thread: setupCopy makes the new folder and writes the -1 marker, the original
	 * manifest is read, the allowed files are linked or copied, and finishedCleaning writes the
	 * final marker and plists. A missing manifest ends the thread with an exception.
	 */
	private void cleanBackup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				savings = 0;
				savingsGroups = new HashMap<String, Long>();
				CopyCache cache = setupCopy();

				MBDB mbdb = MBDB.readBackupManifest(workingBackup);
				if (mbdb == null) {
					throw new RuntimeException(
							"Please contact us -- missing backup database!");
				}
				_numFilesProcessed = 0;
				_numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();

				linkAllExistingFiles(mbdb, cache);
				// Drops the reference before finishing so the parsed manifest can be collected.
				mbdb = null;

				finishedCleaning(cache);
			}

		}).start();
	}

	/**
	 * Returns true when the folder has the marker and loads savings from its first line, or 0 if
	 * that line can't be parsed. An unfinished marker also returns true, leaving savings at -1.
	 */
	private boolean checkCleaned(File workingBackup) {
		File cleanedMarkerFile = new File(workingBackup, CLEAN_MARK_FILENAME);
		if (cleanedMarkerFile.exists()) {
			// this backup has been cleaned, show status
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						cleanedMarkerFile));
				String line = br.readLine();
				br.close();
				savings = Long.parseLong(line);
			} catch (Exception e) {
				savings = 0;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces the -1 marker with the savings total so the list no longer shows the copy as
	 * unfinished. It copies the top-level metadata files into the new folder, plus
	 * Snapshot/Manifest.plist when the original has one; errors in the Snapshot step are ignored.
	 * It then rewrites Info.plist and shows the Next step.
	 */
	private void finishedCleaning(CopyCache cache) {
		try {
			File cleanedMarkerFile = new File(cleaningBackup,
					CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(cleanedMarkerFile);
			ps.println(savings);
			ps.close();

			cache.copyForWriteIfNeeded("Manifest.plist");
			cache.copyForWriteIfNeeded("Manifest.mbdb");
			cache.copyForWriteIfNeeded("Manifest.db");
			cache.copyForWriteIfNeeded("Status.plist");
			// Snapshot stuff
			try {
				File doesSnapshotExist = new File(cache.getOriginalBKFolder(),
						"Snapshot/Manifest.plist");
				if (doesSnapshotExist.exists()) {
					File snapshotDir = new File(cache.getNewBKFolder(),
							"Snapshot");
					snapshotDir.mkdirs();
					cache.copyForWriteIfNeeded("Snapshot/Manifest.plist");
				}
			} catch (Exception e) {
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.gc();
		adjustInfoPlist(this.cleaningBackup, cache, customSettings);

		updateCleanStatusText("Finished cleaning!", false, 1.0);
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript("Almost done! Click Next below to continue!"), true, 1.0);
		mainThreadBrowserExec("$('#move-to-restore-activate').show();");
	}

	/**
	 * setUrl must run on the UI thread, so it goes through inMainThread2, because callers may be
	 * on worker threads.
	 */
	private void moveToRestoreActivate() {
		inMainThread2(new Runnable() {

			@Override
			public void run() {
				myBrowser.setUrl(Util.getHTMLResURL(RES_PREFIX()
						+ "restore.html"));
			}
		}, new Composite[] { myBrowser });
	}

	/**
	 * Ratio from the shared counters; for example, 250 of 1000 records processed puts the bar at
	 * 25%.
	 */
	private void updateCleanStatusText(String newMessage, boolean subtext) {
		double completionRatio = (double) _numFilesProcessed
				/ (double) _numTotalFiles;
		updateCleanStatusText(newMessage, subtext, completionRatio);
	}

	/**
	 * A negative ratio updates only the text. A ratio of 1.0 or more also removes the active class
	 * from the bar's parent.
	 */
	private void updateCleanStatusText(String newMessage, boolean subtext,
			double completionRatio) {
		newMessage = StringEscapeUtils.escapeEcmaScript(newMessage);

		StringBuilder sb;
		if (subtext) {
			sb = new StringBuilder("$('#doing_subtext').text('");
		} else {
			sb = new StringBuilder("$('#doing').text('");
		}
		sb.append(newMessage);
		sb.append("');");

		if (completionRatio >= 0.0) {
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(100.0 * completionRatio));
			sb.append("%');");
		}

		if (completionRatio >= 1.0) {
			sb.append("$('#loading_bar_parent').removeClass('active');");
		}
		mainThreadBrowserExec(sb);
	}

	/**
	 * Deletes any existing manifest and writes the filtered one under the name getProperFilename
	 * gives, inside cleaningBackup.
	 */
	private void exportMBDB(MBDB mbdb) {
		File manifestMBDB = new File(cleaningBackup, mbdb.getProperFilename());
		manifestMBDB.delete();
		mbdb.writeDB(manifestMBDB);
	}

	/**
	 * First checks that every record's parent folders exist in the manifest, adding any that are
	 * missing and writing the fixed manifest into the new folder. Next it decides each record's
	 * fate. Records left out add to savings, while unwanted or broken records are dropped with a
	 * note. Files that exist are linked from the original or, in an unencrypted backup, from a
	 * snapshot. Anything still missing is looked for in other backups after the main loop, or
	 * removed.
	 */
	private void linkAllExistingFiles(final MBDB manifest, CopyCache cache) {
		try {
			updateCleanStatusText("Creating a new backup from the original, "
					+ "with only the requested data.", false);

			mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");

			// queued messages, sent to the browser in small batches
			StringBuilder gbuf = new StringBuilder();

			// With a threshold of 0, a queued message is sent only when the next one arrives: the
			// first message raises cnt to 1, and the second finds 1 > 0, flushes both and resets
			// cnt. The rest is flushed at the end.
			int cnt = 0;
			final int cntThresh = 0;

			boolean foundTooManyMessages = false;

			boolean alreadyCheckedKeys = Keybag
					.canCheckCryptoKeysWithoutSettings();

			boolean backupEncrypted = EncryptionReader
					.isBackupEncrypted(cache.getOriginalBKFolder());

			// Shows a notice when the backup is encrypted and Keybag reports it can't check keys
			// without settings.
			if (!alreadyCheckedKeys && backupEncrypted) {
				mainThreadBrowserExec("$('#jdk6_mac').show();");
			}

			NSDictionary backupApps = getBackupApps(cache.getOriginalBKFolder());
			ArrayList<String> domainsAlreadyFlagged = null;
			boolean hasApps = false;
			if (backupApps != null) {
				hasApps = true;
			}
			if (hasApps) {
				domainsAlreadyFlagged = new ArrayList<String>();
			}
			ArrayList<MBDB.Record> missingRecords = new ArrayList<MBDB.Record>();

			// do data integrity check, make sure each record has all parents
			updateCleanStatusText(
					"Checking backup file-system integrity... "
							+ "This will take a moment.", true);
			ArrayList<MBDB.Record> toRepair = new ArrayList<MBDB.Record>();
			TreeMap<String, Boolean> splitPathCache = new TreeMap<String, Boolean>();
			long _numIntegrityCheckItem = 0;
			mainThreadBrowserExec("$('#integrity_bar_parent').show();"
					+ "$('#loading_bar_parent').hide(); ");

			// splitPathCache is shared across all hasAllParents calls in this pass. The bar
			// updates every 1000 records; for example, with 5000 total the updates show 20%, 40%
			// and so on. Broken records are uncounted here and counted again as they are repaired.
			for (MBDB.Record r : manifest.getRecordList()) {
				_numIntegrityCheckItem++;

				if (_numIntegrityCheckItem % 1000 == 0) {
					StringBuilder sb2 = new StringBuilder(
							"$('#integrity_bar').css('width', '");
					sb2.append(Double
							.toString((_numIntegrityCheckItem / (double) _numTotalFiles) * 100.0));
					sb2.append("%');");
					mainThreadBrowserExec(sb2);
					sb2 = null;
				}

				if (r.hasAllParents(manifest, splitPathCache) == false) {
					toRepair.add(r);
					_numIntegrityCheckItem--;
				}
			}

			splitPathCache = null;

			if (toRepair.size() > 0) {
				// getUsedIdents gives addRealRecord the set of identifiers already in use for the
				// records it adds.
				HashSet idents = manifest.getUsedIdents();
				updateCleanStatusText("Repairing backup-filesystem integrity... ", true);

				for (MBDB.Record r : toRepair) {
					_numIntegrityCheckItem++;

					manifest.addRealRecord(r, idents);
					StringBuilder msg = new StringBuilder("$('#savings_detail').append('");
					msg.append(
							"<li class="
									+ "\"list-group-item\">Repairing file-system omissions for file in: ")
							.append(StringEscapeUtils.escapeEcmaScript(r.domain))
							.append(".</li>'); $('#savings_detail').show();");

					StringBuilder sb2 = new StringBuilder(
							"$('#integrity_bar').css('width', '");
					sb2.append(Double
							.toString((_numIntegrityCheckItem / (double) _numTotalFiles) * 100.0));
					sb2.append("%');");
					msg.append(sb2);
					mainThreadBrowserExec(msg.toString());
					msg = null;
					sb2 = null;
				}

				File manifestMBDB = new File(cache.getNewBKFolder(),
						manifest.getProperFilename());
				manifest.writeDB(manifestMBDB);
			}

			mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");

			boolean mbdbChanged = false;
			for (MBDB.Record thisRecord : manifest.getRecordList()) {
				_numFilesProcessed++;

				updateCleanStatusText(
						"Examining file: "
								+ thisRecord.path
								+ (thisRecord.domain != null ? " in "
										+ thisRecord.domain : ""), true);
				boolean linked = false;
				String domain;
				if (thisRecord.domain == null) {
					domain = "";
				} else {
					domain = thisRecord.domain;
				}

				// A record the settings leave out adds its length to savings only when it is a
				// backed-up file with a known length; for example, a 2,000,000-byte SMS database
				// with sms off adds 2,000,000.
				if (!CustomizationSettings.isFileAllowed(thisRecord,
						customSettings)) {
					// what is left out is what the new backup saves
					if (thisRecord.isBackedUpFile() && thisRecord.length != null) {
						savings += thisRecord.length.longValue();
					}
					continue;
				}

				if (thisRecord.isKnownSpuriousSystemFile()) {
					StringBuilder msg = new StringBuilder("$('#savings_detail').append('");
					msg.append(
							"<li class="
									+ "\"list-group-item\">Removing unallowed file from backup")
							.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(msg.toString());
					continue;
				}
				if (thisRecord.hasValidFilename() == false) {
					StringBuilder msg = new StringBuilder("$('#savings_detail').append('");
					msg.append(
							"<li class=\"list-group-item\">Removing file with a broken file name in domain: ")
							.append(thisRecord.domain != null ? StringEscapeUtils
									.escapeEcmaScript(thisRecord.domain)
									: "null domain").append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(msg.toString());
					continue;
				}

				// Records of an app not in the backup's app list are all dropped, but the note is
				// shown once per domain.
				if (hasApps) {
					String appGroupDomain = thisRecord.getAppOrGroupDomain();
					if (appGroupDomain != null
							&& backupApps.containsKey(appGroupDomain) == false) {
						if (domainsAlreadyFlagged
								.contains(appGroupDomain) == false) {
							StringBuilder msg = new StringBuilder(
									"$('#savings_detail').append('<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
							msg.append(StringEscapeUtils.escapeEcmaScript(domain))
									.append(".</li>');");
							mainThreadBrowserExec(msg.toString());
							domainsAlreadyFlagged.add(appGroupDomain);
						}
						continue;
					}
				}

				// In an unencrypted backup, a file record that carries a non-empty encryption key
				// is dropped.
				if (backupEncrypted == false) {
					if (thisRecord.isBackedUpFile()) {
						if (thisRecord.hasNonEmptyEncryptionKey()) {
							StringBuilder msg = new StringBuilder(
									"$('#savings_detail').append('");
							msg.append(
									"<li class=\"list-group-item\">"
											+ "Removing an encrypted file from non-encrypted backup in ")
									.append(StringEscapeUtils.escapeEcmaScript(thisRecord.domain))
									.append(".</li>'); $('#savings_detail').show();");
							mainThreadBrowserExec(msg.toString());
							continue;
						}
					}
				}

				// If linkIfNeeded returns null for a file that exists, the file is reported as
				// corrupt and falls through to the snapshot and missing-file handling below.
				if (cache.getPathForRead(thisRecord.backupLocation()).exists()) {
					linked = cache.linkIfNeeded(thisRecord
							.backupLocation()) != null;
					if (linked) {
						continue;
					}
					// Missing or otherwise broken file encountered
					StringBuilder msg = new StringBuilder();
					msg.append("$('#savings_detail').append('");
					msg.append(
							"<li class=\"list-group-item\">Removing corrupt file in ")
							.append(StringEscapeUtils.escapeEcmaScript(domain))
							.append(".</li>');");
					mainThreadBrowserExec(msg.toString());
				}
				// Folders and other non-file records need no data, so they count as handled.
				if (linked == false) {
					if (thisRecord.isBackedUpFile() == false) {
						// don't need to check the snapshot dirs if this isn't a
						// file
						linked = true;
					}
				}
				// The snapshot copy is used only for unencrypted backups, when the cache can find
				// the file under Snapshot.
				if (linked == false && backupEncrypted == false
						&& cache.getPathForSnapshotRead(thisRecord
								.backupLocation()) != null) {
					cache.linkSnapshot(thisRecord.backupLocation());
					gbuf.append("$('#savings_detail').append('");
					gbuf.append(
							"<li class=\"list-group-item\">Replaced missing file in ")
							.append(StringEscapeUtils.escapeEcmaScript(domain)).append(
									" with a copy we found in an incomplete backup.</li>');");
					if (cnt++ > cntThresh) {
						if (foundTooManyMessages == false) {
							foundTooManyMessages = true;
							gbuf.append("$('#manyfiles').show();");
						}
						mainThreadBrowserExec(gbuf.toString());
						gbuf = new StringBuilder();
						cnt = 0;
					}
					linked = true;
				}
				// Counted again in the second loop, so the counter is uncounted here to keep the
				// ratio at or below 1.
				if (linked == false) {
					// looked up in other backups below
					missingRecords.add(thisRecord);
					_numFilesProcessed--;
				}
			}

			// Stays an empty map when nothing is missing or the backup is encrypted, so then every
			// missing record ends as "removing reference".
			HashMap<String, File> locationCheck = new HashMap<String, File>();
			if (missingRecords.size() > 0 && !backupEncrypted) {
				locationCheck = RepairUtil.findReplacementFileFor(missingRecords);
			}
			for (MBDB.Record thisRecord : missingRecords) {
				_numFilesProcessed++;
				updateCleanStatusText("Looking for missing file "
						+ (thisRecord.domain != null ? " in " + thisRecord.domain
								: "in root"), true);
				boolean success = false;
				String domain;
				if (thisRecord.domain == null) {
					domain = "";
				} else {
					domain = thisRecord.domain;
				}

				if (!success) {
					File foundLink = null;
					String catfile = thisRecord.backupLocation();
					if (catfile != null) {
						foundLink = locationCheck.get(catfile);
					}
					if (foundLink != null && foundLink.exists()) {
						// The first choice is a copy of the same backup path found in another
						// backup; if the copy fails, the record falls through to removal.
						boolean copied = cache.copyExternal(catfile, foundLink);
						if (copied) {
							gbuf.append("$('#savings_detail').append('");
							gbuf.append(
									"<li class=\"list-group-item\">Replaced missing file in ")
									.append(StringEscapeUtils.escapeEcmaScript(domain)).append(
											" with a copy we found in another backup.</li>');");
							if (cnt++ > cntThresh) {
								if (foundTooManyMessages == false) {
									foundTooManyMessages = true;
									gbuf.append("$('#manyfiles').show();");
								}
								mainThreadBrowserExec(gbuf.toString());
								gbuf = new StringBuilder();
								cnt = 0;
							}
						}
						success = copied;
					}
				}

				if (!success) {
					gbuf.append("$('#savings_detail').append('");
					gbuf.append(
							"<li class=\"list-group-item\">Removing reference to missing file in ")
							.append(StringEscapeUtils.escapeEcmaScript(domain))
							.append(" from the backup.</li>');");
					if (cnt++ > cntThresh) {
						if (foundTooManyMessages == false) {
							foundTooManyMessages = true;
							gbuf.append("$('#manyfiles').show();");
						}
						mainThreadBrowserExec(gbuf.toString());
						gbuf = new StringBuilder();
						cnt = 0;
					}
				}
			}
			if (mbdbChanged) {
				File newMBDBFile = new File(cache.getNewBKFolder(),
						manifest.getProperFilename());
				manifest.writeDB(newMBDBFile);
			}
			// Adds a closing note to whatever is still queued, sends it, and hides the "many
			// files" notice.
			gbuf.append("$('#savings_detail').append('<li class=\"list-group-item\">Almost done! Finishing "
					+ "touches to the new backup will be completed in the "
					+ "final repair step.</li>')");
			gbuf.append(";$('#manyfiles').hide();");
			mainThreadBrowserExec(gbuf.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses 1024-byte units and the largest unit that reaches 1, with two decimals in the default
	 * locale. For example, 1536 gives "1.50 KB", 3221225472 gives "3.00 GB", and 1023 gives "1023
	 * bytes".
	 */
	public static String byteCountToDisplaySize(long size) {
		String displaySize;

		final double ITEMB = 1024.0;

		double _1KB = size / ITEMB;
		double _1MB = _1KB / ITEMB;
		double _1GB = _1MB / ITEMB;

		if (_1GB >= 1) {
			displaySize = String.format("%.2f GB", _1GB);
		} else if (_1MB >= 1) {
			displaySize = String.format("%.2f MB", _1MB);
		} else if (_1KB >= 1) {
			displaySize = String.format("%.2f KB", _1KB);
		} else {
			displaySize = size + " bytes";
		}
		return displaySize;
	}

	/**
	 * The same as above with 1000-byte units: 1500 gives "1.50 KB" and 1024 gives "1.02 KB".
	 */
	public static String byteCountTo10DisplaySize(long size) {
		String displaySize;

		final double ITEMB = 1000.0;

		double _1KB = size / ITEMB;
		double _1MB = _1KB / ITEMB;
		double _1GB = _1MB / ITEMB;

		if (_1GB >= 1) {
			displaySize = String.format("%.2f GB", _1GB);
		} else if (_1MB >= 1) {
			displaySize = String.format("%.2f MB", _1MB);
		} else if (_1KB >= 1) {
			displaySize = String.format("%.2f KB", _1KB);
		} else {
			displaySize = size + " bytes";
		}
		return displaySize;
	}

	public void formatActivationScreen() {
		StringBuilder script = new StringBuilder();
		// The REPAIR kind hides the savings box and relabels the page for repair; every other kind
		// shows the savings and the device name.
		switch (Kind.softwareKind) {
			default: {
				script.append("$('#savings').text('");
				script.append(ActXfer.byteCountToDisplaySize(savings));
				script.append("');");
				script.append("$('.devicename').text('");
				script.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName));
				script.append("');");
			}
				break;
			case REPAIR:
				script
						.append("$('#savings_div').hide();");
				script.append("$('#register-text').text('Register Acme Backup Repair');");
				script.append("$('#activate-text').text('Activate Acme Backup Repair');");
				script.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
				script.append("$('.verb').text('repair');");
				script.append("$('#back_button').attr('href', 'repair_backup_select.html');");
				script.append("$('#purchase_code').attr('href', 'https://acme.example/purchase-backup-repair.html');");
				script.append("$('.devicename').text('");
				script.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName) + " Backup");
				script.append("');");
				break;
		}
		// Per-device trials get the code form. Otherwise the page expects a trial for the current
		// udid and throws if the device is already registered. It shows the remaining activations
		// and offers refresh instead of activate when none remain.
		boolean perDeviceTrial = Registration.isPerDeviceTrial();
		if (perDeviceTrial) {
			script.append("$('#need_code').show();");
			script.append("$('#need_activation').hide();");
			script
					.append("$('#register_verb').text('Register');");
			script.append("$('.titleproduct').text('");
			script.append(Util.getProductName());
			script.append("');");
		} else {
			boolean isTrial = Registration.isTrialForUDID(this.workingDeviceUDID);
			if (!isTrial) {
				throw new RuntimeException("How did I get here?");
			} else {
				script.append("$('#need_code').hide();");
				script.append("$('#need_activation').show();");
				script
						.append("$('#register_verb').text('Activate');");
				script.append("$('.titleproduct').text('");
				script.append(Util.getProductName());
				script.append("');");
				long remain = Registration.remainingActivations();
				script.append("$('#num_activations').text('");
				script.append(Long.toString(remain, 10));
				script.append("');");
				if (remain <= 0) {
					script.append("$('#activate_button').hide();");
					script.append("$('#refresh_button').show();");
				}
			}
		}

		mainThreadBrowserExec(script.toString());
		mainThreadBrowserExec("$('#additional-info').show(); showVideo();");
	}

	public void fillInFinished() {
		StringBuilder sb = new StringBuilder("$('.savings').text('");
		sb.append(ActXfer.byteCountToDisplaySize(savings));
		sb.append("');");
		sb.append("$('.devicename').text('");
		sb.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName));
		sb.append("');");
		mainThreadBrowserExec(sb.toString());
	}

	/**
	 * Checks for a newer version on a worker thread and shows the update notice only when not on
	 * the latest.
	 */
	public void fillInWelcome() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isLatest = Registration.isLatestVersionUnregistered();
				if (isLatest) {
					return;
				}
				mainThreadBrowserExec("$('#update_available').show();");
			}
		});
		t.start();
	}

	/**
	 * Runs on a worker thread over the manifest of cleaningBackup. Records are removed if they
	 * have a bad name, are not allowed by the settings, are known spurious files, belong to an
	 * unlisted app, lack a key in an encrypted backup, or are missing on disk. Files that remain
	 * get their length and hash recomputed from disk. Then the manifest and Status.plist are
	 * written and the restore instructions shown.
	 */
	public void validateBackupForRestore() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				BufferedWriter missWriter = null;
				try {
					// The suffix has no dot, so the temp name ends in "txt" directly. If the file
					// can't be made, missWriter stays null and the log is skipped.
					repairHistoryFile = File.createTempFile("dbr", "txt");
					repairHistoryFile.deleteOnExit();
					missWriter = new BufferedWriter(new OutputStreamWriter(
							FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					missWriter = null;
				}

				updateProgressBar(0.1);

				final MBDB backup = MBDB.readBackupManifest(cleaningBackup);

				updateProgressBar(0.3);
				final double remainingBar = .55;
				double totalRecords = backup.getRecordCount();
				double barLoc = 0;

				boolean foundEnc = EncryptionReader
						.isBackupEncrypted(cleaningBackup);
				boolean updateHashes = true;
				NSDictionary backupApps = getBackupApps(cleaningBackup);
				boolean hasApps = backupApps != null;

				// getUsedIdents supplies the identifiers already in use for the added keyboard
				// record, which is put in before filtering so the same checks apply to it.
				HashSet idents = backup.getUsedIdents();
				MBDB.Record keyboardRecord = backup.computeNeededKeyboardDirectories();
				if (keyboardRecord != null) {
					backup.addFakeRecord(keyboardRecord, idents);
				}

				// Every removal steps index back so the record that moves into this slot is not
				// skipped. The loop re-reads getRecordCount because the list shrinks.
				for (int index = 0; index < backup.getRecordCount(); index++) {

					MBDB.Record newRecord = backup.get(index);

					if (newRecord.hasValidFilename() == false) {
						backup.remove(index);
						index--;
						continue;
					}
					if (!CustomizationSettings.isFileAllowed(newRecord,
							customSettings)) {
						backup.remove(index);
						index--;
						continue;
					}
					if (newRecord.isKnownSpuriousSystemFile()) {
						backup.remove(index);
						index--;
						continue;
					}
					if (hasApps) {
						String appGroupDomain = newRecord
								.getAppOrGroupDomain();
						if (appGroupDomain != null) {
							if (backupApps.containsKey(appGroupDomain) == false) {
								System.out.println("removing domain check entry: "
										+ newRecord.domain + " -- "
										+ newRecord.path);
								backup.remove(index);
								index--;
								continue;
							}
						}
					}
					if (newRecord.isBackedUpFile()) {
						File tmpFile = new File(cleaningBackup + File.separator
								+ newRecord.backupLocation());

						// Lines for keyless records start with "ne*"; missing files are logged
						// without a prefix, as location,domain,path.
						if (foundEnc && newRecord.hasEncryptionKey() == false) {
							try {
								missWriter.write("ne*");
								missWriter.write(newRecord.backupLocation());
								if (newRecord.domain != null) {
									missWriter.write(",");
									missWriter.write(newRecord.domain);
								}
								if (newRecord.path != null) {
									missWriter.write(",");
									missWriter.write(newRecord.path);
								}
								missWriter.write("\n");
							} catch (Throwable t) {}
							backup.remove(index);
							index--;
							continue;
						}

						// No continue follows the removal, but tmpFile.exists() is false, so the
						// hash step below is skipped.
						if (tmpFile.exists() == false) {
							backup.remove(index);
							index--;
							try {
								if (missWriter != null) {
									missWriter.write(newRecord.backupLocation());
									if (newRecord.domain != null) {
										missWriter.write(",");
										missWriter.write(newRecord.domain);
									}
									if (newRecord.path != null) {
										missWriter.write(",");
										missWriter.write(newRecord.path);
									}
									missWriter.write("\n");
								}
							} catch (Throwable t) {}
						}

						// The length is set to the size on disk and the hash recomputed, so the
						// manifest matches the copied files; a read error drops the record.
						if (tmpFile.exists() && updateHashes) {
							newRecord.length = BigInteger.valueOf(tmpFile
									.length());
							try {
								newRecord.updateDataHash(cleaningBackup);
							} catch (IOException io) {
								backup.remove(index);
								index--;
								continue;
							} catch (Exception e2) {
								throw new RuntimeException(e2);
							}
						}
					}

					// totalRecords is the count before any removal. The bar maps 0..1 to 40%..95%:
					// halfway through is 0.5*0.55+0.40 = 67.5%. It only moves when the fraction
					// grows by more than 1%.
					double cur = index / totalRecords;
					if (cur - barLoc > 0.01) {
						barLoc = cur;
						updateProgressBar(cur * remainingBar + 0.40);
					}

				}

				if (missWriter != null) {
					IOUtils.closeQuietly(missWriter);
				}

				// The manifest is written before Status.plist is adjusted, and the page marks the
				// backup cleaned only after both.
				exportMBDB(backup);
				adjustStatusPlist(cleaningBackup);

				updateProgressBar(1.0);
				mainThreadBrowserExec("$('.verb-past').text('cleaned'); "
						+ "$('.verb-past-cap').text('Cleaned'); "
						+ "$('#what-if').hide(); "
						+ "$('#finished').attr('href', 'repair_finished.html');"
						+ " $('#finished').removeAttr('disabled');");
				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");

			}
		});
		t.start();
	}

	/**
	 * If the cleaned copy has no Manifest.plist, one is copied from the original's Snapshot
	 * folder. A readable, non-empty manifest is kept as is, except that its Applications are cut
	 * down to the selected bundle ids when the user customized; it then returns. An unreadable or
	 * empty manifest is replaced by a minimal unencrypted one with fixed Lockdown values.
	 */
	private void createManifestPlistIfNeeded(MBDB backup) {
		String tgtFile = "Manifest.plist";
		try {
			File manifestFile = new File(cleaningBackup, tgtFile);
			File inOrigFile;
			if (manifestFile.exists() == false) {
				inOrigFile = new File(workingBackup, "Snapshot/" + tgtFile);
				if (inOrigFile.exists() == true) {
					PDB.copyFile(inOrigFile, manifestFile);
				}
			}
			if (manifestFile.exists() == true) {
				try {
					NSDictionary root = (NSDictionary) PropertyListParser
							.parse(manifestFile);
					if (root != null && root.count() > 0) {
						NSDictionary appsObj = (NSDictionary) root
								.get("Applications");
						if (appsObj != null) {
							// only filter the apps when the user customized
							// the backup
							if (this.customSettings != null) {
								final NSDictionary toWrite = new NSDictionary();
								for (Map.Entry<String, NSObject> e : appsObj
										.entrySet()) {
									String key = e.getKey();
									boolean include = false;
									for (String s : customSettings.bundleIds) {
										// A key is kept when any selected bundle id is a substring
										// of it.
										if (key.indexOf(s) >= 0) {
											include = true;
											break;
										}
									}
									if (include) {
										toWrite.put(key, e.getValue());
									}
								}
								root.put("Applications", toWrite);
								PropertyListParser.saveAsBinary(root, manifestFile);
							}
						} else {
							appsObj = new NSDictionary();
						}

						return;
					}
				} catch (Throwable ex) {
				}
			}

			NSDictionary manifestPlist = new NSDictionary();
			NSDictionary lockdown = new NSDictionary();
			manifestPlist.put("Version", "9.1");
			manifestPlist.put("IsEncrypted", new NSNumber("NO"));

			manifestPlist.put("SystemDomainsVersion", "22.0");
			manifestPlist.put("Date", new NSDate(new Date()));
			manifestPlist.put("WasPasscodeSet", new NSNumber("NO"));

			manifestPlist.put(
					"BackupKeyBag",
					new NSData(
							"VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));

			lockdown.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
			lockdown.put("com.apple.TerminalFlashr", new NSDictionary());
			lockdown.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdown.put("com.apple.Accessibility", new NSDictionary());

			lockdown.put("ProductVersion", new NSString("8.0.2"));
			lockdown.put("ProductType", new NSString("iPhone7,1"));
			lockdown.put("BuildVersion", new NSString("12A405"));
			lockdown.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
			NSDictionary wirelessLockdown = new NSDictionary();
			wirelessLockdown.put("EnableWifiConnections", new NSNumber("YES"));
			lockdown.put("com.apple.mobile.wireless_lockdown", wirelessLockdown);

			// The working udid is used only when it is exactly 40 characters long; otherwise the
			// fixed value is written.
			if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
				lockdown.put("UniqueDeviceID", workingDeviceUDID);
			} else {
				lockdown.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}

			lockdown.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdown.put("DeviceName", "iOS Device");

			manifestPlist.put("Lockdown", lockdown);
			manifestPlist.put("Applications", new NSDictionary());

			PropertyListParser.saveAsBinary(manifestPlist, manifestFile);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a ratio from 0 to 1 and sets both the width and aria-valuenow; for example, 0.5 gives
	 * "50.0%".
	 */
	private void updateProgressBar(double cur) {
		mainThreadBrowserExec("$('#loading_bar').css('width', '" + cur * 100.0 + "%'); "
				+ "$('#loading_bar').attr('aria-valuenow', '" + cur * 100.0 + "%');");
	}

	/**
	 * An existing, readable Status.plist keeps its other keys and has SnapshotState set to
	 * finished and BackupState set to new. A missing or unparsable one falls through to a new
	 * minimal file with the same two states.
	 */
	protected static void adjustStatusPlist(File newBkFolder) {
		File statusPlistFile = new File(newBkFolder, "Status.plist");
		try {
			// If we fail to discover the status plist file, create a new one
			if (statusPlistFile == null || !statusPlistFile.exists()) {
			} else {
				NSDictionary root = (NSDictionary) PropertyListParser.parse(statusPlistFile);
				root.put("SnapshotState", "finished");
				root.put("BackupState", "new");
				PropertyListParser.saveAsBinary(root, statusPlistFile);
				return;
			}
		} catch (Exception ex1) {
		}
		try{

			NSDictionary root = new NSDictionary();
			root.put("SnapshotState", "finished");
			root.put("Version", "2.4");
			root.put("IsFullBackup", new NSNumber(false));
			root.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
			root.put("Date", new NSDate(new Date()));
			root.put("BackupState", "new");

			PropertyListParser.saveAsBinary(root, statusPlistFile);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Placeholder Info.plist used when the copy has none or the existing one can't be parsed.
	 */
	private static NSDictionary createNewInfoPlist() {
		NSDictionary root = new NSDictionary();
		root.put("Device Name", "Backup");

		root.put("Product Type", "iPhone");
		root.put("Product Version", "1");
		return root;
	}

	/**
	 * Gets a writable copy of Info.plist in the new folder, or writes a placeholder there, then
	 * renames and trims it with the fixed prefix.
	 */
	private static void adjustInfoPlist(File rootFolder, CopyCache cache,
			CustomizationSettings customSettings) {
		try {
			File newFile = cache.copyForWriteIfNeeded("Info.plist");
			if (newFile == null || !newFile.exists()) {

				NSDictionary root = createNewInfoPlist();
				File infoPlistFile = new File(cache.getNewBKFolder(),
						"Info.plist");
				PropertyListParser.saveAsXML(root, infoPlistFile);
				newFile = infoPlistFile;
			}
			adjustInfoPlist(newFile, "Acme Cleaned", customSettings);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets "Display Name" to the prefix plus the device name, falling back to "Device", and "Last
	 * Backup Date" to now. It writes back only five basic keys, plus the app lists when settings
	 * are given. Here bundle ids must match exactly, unlike the substring test in isFileAllowed.
	 */
	private static void adjustInfoPlist(File infoPlistFile, String addToName,
			CustomizationSettings customSettings) {
		try {
			NSDictionary root;
			try {
				root = (NSDictionary) PropertyListParser.parse(infoPlistFile);
			} catch (Exception ex) {
				root = createNewInfoPlist();
			}
			NSString nameObj = (NSString) root.objectForKey("Device Name");
			String deviceName = null;
			if (nameObj != null) {
				deviceName = nameObj.toString();
			} else {
				deviceName = "Device";
			}
			Date date = new Date();
			String newName = addToName + " " + deviceName;
			root.put("Display Name", new NSString(newName));
			root.put("Last Backup Date", new NSDate(date));

			if (MBDB.iOSBetaStepDown) {
				root.put("Product Version", "8.4");
			}

			// keep only the basic entries in the written plist
			NSDictionary lesserRoot = new NSDictionary();
			lesserRoot.put("Device Name", root.objectForKey("Device Name"));
			lesserRoot.put("Display Name", root.objectForKey("Display Name"));
			lesserRoot.put("Product Version", root.objectForKey("Product Version"));
			lesserRoot.put("Product Type", root.objectForKey("Product Type"));
			lesserRoot.put("Last Backup Date", root.objectForKey("Last Backup Date"));
			if (customSettings != null) {
				NSDictionary allApps = (NSDictionary) root.objectForKey("Applications");
				if (allApps != null) {
					NSDictionary filteredApps = new NSDictionary();
					for (Map.Entry<String, NSObject> entry : allApps.entrySet()) {
						if (entry.getKey() != null) {
							if ((customSettings.bundleIds
									.contains(entry.getKey()))) {
								filteredApps.put(entry.getKey(),
										entry.getValue());
							}
						}
					}
					lesserRoot.put("Applications", filteredApps);
				}
				NSArray inst = (NSArray) root.objectForKey("Installed Applications");
				if (inst != null) {
					ArrayList<String> installeds = new ArrayList<String>(
							customSettings.bundleIds.size());
					for (NSObject item : inst.getArray()) {
						if (item != null) {
							String appName = item.toString();
							if (appName != null
									&& customSettings.bundleIds.contains(appName)) {
								installeds.add(appName);
							}
						}
					}
					lesserRoot
							.put("Installed Applications", installeds.toArray());
				}
			}
			root = null;

			PropertyListParser.saveAsXML(lesserRoot, infoPlistFile);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a fresh temp folder inside the backup folder as cleaningBackup and a cache that
	 * copies from workingBackup into it. It writes -1 into the marker so that an interrupted clean
	 * shows as unfinished in the list.
	 */
	protected CopyCache setupCopy() {
		try {
			cleaningBackup = Util.createTempDirectory(new File(BackupLoader.getBackupPath()));
			CopyCache cache = new CopyCache(this.workingBackup, cleaningBackup);
			savings = 0;
			StringBuilder where = new StringBuilder();
			where.append("$('#our_folder').text('");
			where.append(cleaningBackup.getName());
			where.append("');");

			mainThreadBrowserExec(where.toString());

			File cleanedMarkerFile = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = null;
			ps = new PrintStream(cleanedMarkerFile);
			ps.println(-1);
			ps.close();
			ps = null;

			cleanedMarkerFile = null;

			where = null;

			return cache;
		} catch (IOException io) {
			throw new RuntimeException(io);
		}
	}

	/**
	 * JavaScript function bidToAppName(bundleId); returns null when called without arguments,
	 * otherwise the result of getAppNameIcon.
	 */
	class LookupAppNameJS extends BrowserFunction {

		public LookupAppNameJS(Browser browser, String name) {
			super(browser, name);
		}

		@Override
		public Object function(Object[] arguments) {
			if (arguments.length < 1) {
				return null;
			}
			return ActXfer.getAppNameIcon((String) arguments[0]);
		}
	}

	/**
	 * Looks the bundle id up on the iTunes lookup service and returns the first result's trackName
	 * and artworkUrl60. It returns null when there are no results, the results are malformed, or
	 * there is no name. On an exception it returns the bundle id with a null icon.
	 */
	private static String[] getAppNameIcon(String bundleId) {
		Gson gson;
		JsonReader reader = null;
		try {
			final URL url = new URL(
					"https://itunes.apple.com/lookup?bundleId=" + bundleId);

			reader = new JsonReader(
					new InputStreamReader(url.openStream()));
			gson = (new GsonBuilder()).create();
			if (reader.hasNext()) {
				Map lookupResult = (Map) gson.fromJson(reader,
						new TypeToken<TreeMap<String, Object>>() {}.getType());

				if (lookupResult == null) {
					return null;
				}

				Object response = lookupResult.get("results");
				if (response == null || !(response instanceof ArrayList)) {
					return null;
				}
				ArrayList results = (ArrayList) response;
				if (results.size() <= 0) {
					return null;
				}
				Map firstResult = (Map) results.get(0);
				String appName = (String) firstResult.get("trackName");
				String iconUrl = (String) firstResult.get("artworkUrl60");
				if (appName == null) {
					return null;
				}
				return new String[] { appName, iconUrl };
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return new String[] { bundleId, null };
	}

	/**
	 * Returns the Applications dictionary from Manifest.plist, or from Snapshot/Manifest.plist
	 * when the top-level one is absent. It returns null only when the folder is not a directory; a
	 * missing or unreadable manifest, or one without Applications, gives an empty dictionary.
	 */
	public static NSDictionary getBackupApps(File originalBKFolder) {
		try {
			if (originalBKFolder.isDirectory() == false) {
				return null;
			}
			File manifestFile = new File(originalBKFolder, "Manifest.plist");
			if (manifestFile.exists() == false) {
				manifestFile = new File(originalBKFolder, "Snapshot/Manifest.plist");
				if ((manifestFile.exists() == false)) {
					return new NSDictionary();
				}
			}
			NSDictionary manifestPlist = (NSDictionary) PropertyListParser
					.parse(manifestFile);
			if (manifestPlist == null) {
				return new NSDictionary();
			}
			NSObject appsObj = manifestPlist.objectForKey("Applications");
			if (appsObj instanceof NSDictionary) {
				return (NSDictionary) appsObj;
			}
		} catch (Exception ex) {
			new RuntimeException(ex).printStackTrace();
		}
		return new NSDictionary();
	}

	/**
	 * Maps each app or group domain to the largest time1 among its records. For example, times 5
	 * then 9 give 9. An equal time keeps the first record's value.
	 */
	private static Map<String, Long> getDomainToDates(ArrayList<MBDB.Record> records) {
		TreeMap<String, Long> domainDates = new TreeMap<String, Long>();
		for (MBDB.Record record : records) {
			String appGroupDomain = record.getAppOrGroupDomain();
			if (appGroupDomain == null) {
				continue;
			}
			// keep the newest time seen for each domain
			Long existing = domainDates.get(appGroupDomain);
			if (existing != null && record.time1 <= existing) {
				continue;
			}
			domainDates.put(appGroupDomain.intern(), new Long(record.time1));
		}
		return domainDates;
	}

}
