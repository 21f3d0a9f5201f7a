/*
 * Gathers summary numbers for one Drive account: item counts from paged listings, storage quota
 * from the about resource, and the user's photo as Base64 text. getDriveStats fills a Result field
 * by field and never throws. The STATS_ID constants are the state id prefixes that GoogleDrive
 * joins with an account id.
 */
package com.zenbetra.googledrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

public class GoogleDriveStats
{
	public static final String STATS_ID_TOTAL_FOLDERS = "statsTotalFolders";
	public static final String STATS_ID_TOTAL_FILES = "statsTotalFiles";
	public static final String STATS_ID_TOTAL_SHARED = "statsTotalShared";
	public static final String STATS_ID_ACCOUNT_PHOTO = "accountPhoto";
	public static final String STATS_ID_SPACE_USED = "statsSpaceUsed";
	public static final String STATS_ID_SPACE_FREE = "statsSpaceFree";
	public static final String STATS_ID_SPACE_MAX = "statsSpaceMax";
	public static final String STATS_ID_SPACE_USED_GB = "statsSpaceUsedGB";
	public static final String STATS_ID_SPACE_FREE_GB = "statsSpaceFreeGB";
	public static final String STATS_ID_SPACE_MAX_GB = "statsSpaceMaxGB";

	/**
	 * A count is -1 when its listing failed. Fields not reached before an error stay 0 or null.
	 */
	public static class Result
	{
		public int totalFiles;
		public int totalFolders;
		public int totalShared;
		public String userPhotoBase64;
		public long usage, free, max;
		public String usageGB, freeGB, maxGB;
	}

	public static Result getDriveStats(Drive drive)
	{
		Result result = new Result();

		try
		{
			// 1) Count non-folder files
			result.totalFiles = countItems(drive, 
					"trashed = false and mimeType != 'application/vnd.google-apps.folder'");

			// 2) Count folders
			result.totalFolders = countItems(drive, 
					"trashed = false and mimeType = 'application/vnd.google-apps.folder'");

			// 3) Count shared files/folders
			result.totalShared = countItems(drive, 
					"trashed = false and sharedWithMe = true");

			About about = drive.about().get()
				.setFields("user(photoLink),storageQuota")
				.execute();

			// Get the photo URL
			User user = about.getUser();
			// With no photo link, or a failed download, userPhotoBase64 stays null.
			if (user != null && user.getPhotoLink() != null)
			{
			    // Download and convert the photo to Base64
			    try (InputStream in = new URL(user.getPhotoLink()).openStream())
			    {
			        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			        byte[] data = new byte[4096];
			        int nRead;
			        while ((nRead = in.read(data, 0, data.length)) != -1) {
			            buffer.write(data, 0, nRead);
			        }
			        buffer.flush();
			        result.userPhotoBase64 = Base64.getEncoder().encodeToString(buffer.toByteArray());
			    }
			    catch (Exception e)
			    {
			        result.userPhotoBase64 = null;
			    }
			}

			// Storage quota information
			About.StorageQuota quota = about.getStorageQuota();
			result.usage = quota.getUsage() != null ? quota.getUsage() : 0;
			result.max = quota.getLimit() != null ? quota.getLimit() : 0;
			// free is only computed when a limit was reported; without one, max and free are both
			// 0.
			result.free = result.max > 0 ? result.max - result.usage : 0;

			// Convert the byte values to GB
			result.usageGB = String.format("%.2f", result.usage / (1024.0 * 1024.0 * 1024.0)); 
			// Bytes are divided by 1024^3 and shown with two decimals, so 16106127360 bytes gives
			// "15.00". The default locale decides the decimal separator.
			result.maxGB = String.format("%.2f", result.max / (1024.0 * 1024.0 * 1024.0)); 
			result.freeGB = String.format("%.2f", result.free / (1024.0 * 1024.0 * 1024.0)); 
		}
		catch (Exception e) {}

		return result;
	}

	/**
	 * Pages through every match 1000 at a time, fetching only ids, and sums the page sizes; for
	 * example, 2500 matches arrive as 1000, 1000 and 500. Any error returns -1 and discards the
	 * partial count.
	 */
	private static int countItems(Drive drive, String q)
	{
		int count = 0;
		String pageToken = null;

		try {
			do {
				FileList result = drive.files().list()
					.setQ(q)
					.setFields("nextPageToken, files(id)")
					.setPageToken(pageToken)
					.setPageSize(1000)
					.execute();
				count += result.getFiles().size();
				pageToken = result.getNextPageToken();
			} while (pageToken != null);
			return count;
		}
		catch (Exception e) {return -1;}
	}

}
