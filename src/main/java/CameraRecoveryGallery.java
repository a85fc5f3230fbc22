/*
 * Builds a gallery of camera roll photos and videos recovered from a backup, and scans only on the
 * first summary request. It first picks a backup layout by looking for the Photos.sqlite record
 * under the ManifestDB layout and then under the MBDB layout. If the database is found, it adds
 * each DCIM asset listed there that exists in the backup. It then probes numbered DCIM folders
 * from 100APPLE onward for IMG_nnnn files in eight extensions, adding finds to the inherited
 * photoFiles list before the parent renders the HTML. Progress goes to the inherited _pcb callback
 * when it is set.
 */
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CameraRecoveryGallery extends NicePhotoGallery
{
	/**
	 * Set on the first getHTMLForSummary call, so later calls render the photoFiles already
	 * gathered instead of scanning the backup again.
	 */
	private boolean alreadyScanned = false;
	/**
	 * Both arguments are ignored here; the backup folder and the layout are worked out again
	 * inside getHTMLForSummary.
	 */
	public CameraRecoveryGallery(File iPhoneBase, MBDB mbdb)
	{
		isEnabled = true;
	}

	public String getTitle()
	{
		return "Camera Roll Recovery";
	}

	public String getImageName()
	{
		return "camera_red.png";
	}

	public String getLoadingTitle()
	{
		return "Searching for lost photos/videos";
	}

	public String getLoadingMessage()
	{
		return "Searching for photos/videos. This takes a while...Please be patient!";
	}

	public String getDefaultSaveName()
	{
		return "gallery";
	}

	public boolean supportsLoadingBar()
	{
		return true;
	}

	public File getHTMLForSummary(Keybag kb, boolean doIncrementalRendering, File iPhoneBase, String manifestName) throws IOException
	{
		if (!alreadyScanned)
		{
			alreadyScanned = true;

			MBDB layout;

			// Both layouts are built up front so the Photos.sqlite record can be tried under each;
			// whichever finds it becomes the layout for every later lookup.
			MBDB mbdbLayout = new MBDB();
			ManifestDB manifestDbLayout = new ManifestDB();
			File foundDB = Util.findRecordInBackup(iPhoneBase, manifestDbLayout.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
			if (foundDB != null)
			{
				layout = manifestDbLayout;
			}
			else
			{
				foundDB = Util.findRecordInBackup(iPhoneBase, mbdbLayout.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
				if (foundDB != null)
				{
					layout = mbdbLayout;
				}
				else
				{
					layout = null;
				}
			}

			if (layout != null && foundDB != null) //photos hierarchy structure
			{
				Connection conn = null;
				try
				{
					conn = SqliteJDBC.connectToDB(foundDB.getAbsolutePath());
					Statement stmt = conn.createStatement();
					String query = "select ZDIRECTORY, ZFILENAME from ZGENERICASSET";	
					ResultSet rs = stmt.executeQuery(query);
					while (rs.next())
					{
						String dir = rs.getString(1);
						String fn = rs.getString(2);
						// Rows outside DCIM or with a null column are skipped. For example,
						// DCIM/100APPLE and IMG_0001.JPG give Media/DCIM/100APPLE/IMG_0001.JPG,
						// which is added only if the backup holds it.
						if (dir != null && fn != null && dir.startsWith("DCIM"))
						{
							MBDB.Record rec = layout.newRecord("CameraRollDomain", "Media/" + dir + "/" + fn);

							if (Util.findRecordInBackup(iPhoneBase, rec) != null)
								photoFiles.add(rec);
						}
					}

					rs.close();
					stmt.close();
					conn.close();
				}
				catch (Exception ex)
				{
					// a failed query leaves the database open; closing it also closes its statements
					try
					{
						if (conn != null)
							conn.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			// With no photo database, hasiOS10FolderStructure on the backup and its Snapshot
			// subfolder decides the layout; true selects ManifestDB.
			if (layout == null)
			{
				if (MBDB.hasiOS10FolderStructure(iPhoneBase, new File(iPhoneBase, "Snapshot")))
					layout = manifestDbLayout;
				else
					layout = mbdbLayout;
			}

			// Folders 100APPLE through 139APPLE are always probed; the progress maximum is 41 (140
			// - 100 + 1), and one step is taken at once.
			int startNum = 100;
			int endNum = 140;
			if (_pcb != null)
			{
				_pcb.setMax((endNum - startNum) + 1);
				_pcb.incrementProgress(1);
			}

			boolean foundOnePreviously = false;

			int currNum = startNum;
			// Past 139APPLE this loop continues only while the previous folder had a file: with
			// finds in 139 and 140 it probes 141, and it stops after the first empty one.
			while (currNum < endNum || foundOnePreviously)
			{
				foundOnePreviously = searchForPhotosInRoll(currNum + "APPLE", 0, layout, iPhoneBase);

				if (_pcb != null)
					_pcb.incrementProgress(1);

				currNum++;
			}

			// keep scanning further folders until one yields nothing
			while (true)
			{
				// The maximum becomes the number of folders passed so far, for example 42 when
				// currNum is 142.
				if (_pcb != null)
				_pcb.setMax(currNum - startNum);

				// This probe starts one past the empty folder that ended the first loop, so a
				// single gap does not stop the scan. The progress resets at the first empty
				// result.
				if (!searchForPhotosInRoll(currNum + "APPLE", 0, layout, iPhoneBase))
				{
					if (_pcb != null)
						_pcb.resetProgress();

					break;
				}

				currNum++;

				if (_pcb != null)
					_pcb.incrementProgress(1);
			}
		}

		// The parent renders from photoFiles as filled above; on later calls the scan is skipped
		// and the same list is rendered.
		return super.getHTMLForSummary(kb, doIncrementalRendering, iPhoneBase, manifestName);
	}

	private static final int BYTES_TO_READ = 8;
	
	/**
	 * Tries numbers startNum to 9998 with eight extension spellings, so startNum 0 means 9999 × 8
	 * = 79,992 candidates. It returns true if any candidate was already in photoFiles or is newly
	 * found in the backup.
	 */
	protected boolean searchForPhotosInRoll(String folderPrefix, int startNum, MBDB layout, File iPhoneBase)
	{
		String domain = "CameraRollDomain";
		String[] extensions = { ".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov" };
		String folderPath = "Media/DCIM/" + folderPrefix + "/";

		boolean foundAny = false;

		for (int imageNum = startNum; imageNum < 9999; imageNum++)
		{
			for (int i = 0; i < extensions.length; i++)
			{
				StringBuilder posFileBuilder = new StringBuilder(34);

				posFileBuilder.append(folderPath);
				posFileBuilder.append("IMG_");

				// %04d pads to four digits, so folder 100APPLE, number 7 and .JPG give
				// Media/DCIM/100APPLE/IMG_0007.JPG.
				posFileBuilder.append(String.format("%04d", imageNum));

				posFileBuilder.append(extensions[i]);

				String posFile = posFileBuilder.toString();

				// Checking photoFiles first keeps files already added by the database query from
				// being added a second time.
				int index = MBDB.findRecordIndexStartingAt(domain, posFile, 0, photoFiles);
				if (index >= 0)
				{
					// we've already found that file
					foundAny = true;
				}
				else
				{
					MBDB.Record rec = layout.newRecord(domain, posFile);
					File foundPhoto = Util.findRecordInBackup(iPhoneBase, rec);
					if (foundPhoto != null)
					{
						foundAny = true;

						photoFiles.add(rec);
					}
				}
			}
		}

		return foundAny;
	}
	
	/**
	 * Only the lowercase .jpg extension returns true; the file argument is not read.
	 */
	private static boolean isHeaderCorrect(String ext, File thePhoto)
	{
		if (ext.equals(".jpg"))
		{
			return true;
		}
		return false;
	}
}
