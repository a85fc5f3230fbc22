/*
 * Recovers camera roll photos and videos from a backup into the inherited photoFiles list, the
 * first time filterSortAndPrepare runs. The inherited isSorted flag guards this. It picks a backup
 * layout by finding the Photos.sqlite record under ManifestDB, or else under MBDB, and adds each
 * existing DCIM asset that database lists. It then probes numbered DCIM folders from 100APPLE for
 * IMG_nnnn files and reports progress to the callback passed in, which may be null.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class CameraRecoverySummary extends PhotoGallerySummary
{
	public CameraRecoverySummary()
	{
		isEnabled = true;
		myTitle = "New Camera Roll Recovery";
	}

	public String getLoadingMessage()
	{
		return "Searching for photos/videos. This takes a while...Please be patient!";
	}
	
	public String getImageName()
	{
		return "camera_red.png";
	}

	public void filterSortAndPrepare(Keybag kb, File iPhoneBase, ProgressCallback pcb)
	{
		if (!isSorted)
		{
			// Set before any scanning, so a second call returns at once even if the work below
			// failed partway.
			isSorted = true;

			MBDB layout;

			MBDB mbdbLayout = new MBDB();
			ManifestDB manifestDbLayout = new ManifestDB();
			// The ManifestDB record is tried first, and a layout is kept only when the photo
			// library database exists under it.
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
						// Rows outside DCIM or with a null column are skipped, and each listed
						// file is added only when the backup holds it.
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

			// Without the database, hasiOS10FolderStructure on the backup and its Snapshot
			// subfolder decides which layout the folder probes use.
			if (layout == null)
			{
				if (MBDB.hasiOS10FolderStructure(iPhoneBase, new File(iPhoneBase, "Snapshot")))
					layout = manifestDbLayout;
				else
					layout = mbdbLayout;
			}

			int startNum = 100;
			int endNum = 140;
			if (pcb != null)
			{
				// 41 steps cover folders 100 to 140, and the first step is used at once.
				pcb.setMax((endNum - startNum) + 1);
				pcb.incrementProgress(1);
			}

			boolean foundOnePreviously = false;

			int currNum = startNum;
			// Beyond 139APPLE the loop keeps going only while the previous folder had a file; for
			// example, finds in 139 and 140 lead to probing 141.
			while (currNum < endNum || foundOnePreviously)
			{
				foundOnePreviously = searchForPhotosInRoll(currNum + "APPLE", 0, layout, iPhoneBase);
				
				if (pcb != null)
					pcb.incrementProgress(1);

				currNum++;
			}

			// keep scanning further folders until one yields nothing
			while (true)
			{
				if (pcb != null)
				pcb.setMax(currNum - startNum);

				// Resumes one folder past the one that ended the first loop; the progress resets
				// at the first empty result.
				if (!searchForPhotosInRoll(currNum + "APPLE", 0, layout, iPhoneBase))
				{
					if (pcb != null)
						pcb.resetProgress();
					
					break;
				}

				currNum++;
				
				if (pcb != null)
					pcb.incrementProgress(1);
			}
		}
	}
	
	/**
	 * Each call tries numbers startNum to 9998 with eight extensions, so startNum 0 costs 79,992
	 * lookups. It returns true when any file was already known or newly found.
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

				posFileBuilder.append(String.format("%04d", imageNum));

				posFileBuilder.append(extensions[i]);

				String posFile = posFileBuilder.toString();

				// Skipping names already in photoFiles avoids duplicates left by the database
				// pass.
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
}
