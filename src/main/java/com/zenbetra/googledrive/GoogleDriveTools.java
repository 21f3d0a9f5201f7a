/*
 * Lists every non-trashed Drive folder the given client can see, page by page, then turns each one
 * into a slash-separated path. The listing loop fills two maps, id to folder and id to first
 * parent id, and buildPath walks those parent links upward. buildPath must run only after every
 * page has been read, because a parent may arrive on a later page than its child.
 */
package com.zenbetra.googledrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveTools {
	/**
	 * Returns all Google Drive folders with their full paths (including subfolders).
	 *
	 * <pre>{@code
	 * Example:
	 * [
	 *   "/Backups",
	 *   "/Backups/2023",
	 *   "/Projects/Java/Clients"
	 * ]
	 * }</pre>
	 *
	 * @return a list of full folder paths
	 */
	public static ArrayList<String> getAllFolderPaths(Drive drive) throws Exception {
		Map<String, File> folderMap = new HashMap<>();
		// Only the first parent is stored, so a folder with several parents gets exactly one path.
		Map<String, String> parentMap = new HashMap<>();
		ArrayList<File> allFolders = new ArrayList<>();

		String pageToken = null;
		// The first request goes out with a null token and gets page one. The loop ends when Drive
		// returns no next-page token.
		do {
			FileList result = drive.files().list()
					.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
					.setFields("nextPageToken, files(id, name, parents)")
					.setPageToken(pageToken)
					.execute();

			for (File f : result.getFiles()) {
				folderMap.put(f.getId(), f);
				allFolders.add(f);
				List<String> parents = f.getParents();
				if (parents != null && !parents.isEmpty()) {
					parentMap.put(f.getId(), parents.get(0));
				}
			}

			pageToken = result.getNextPageToken();
		} while (pageToken != null);

		// Build full paths
		ArrayList<String> paths = new ArrayList<>();
		for (File folder : allFolders) {
			paths.add(buildPath(folder, folderMap, parentMap));
		}

		return paths;
	}

	/** Build a full path like "/Parent/Sub/Folder" */
	private static String buildPath(File folder,
	                                Map<String, File> folderMap,
	                                Map<String, String> parentMap) {

		List<String> parts = new ArrayList<>();
		String currentId = folder.getId();

		while (currentId != null) {
			File current = folderMap.get(currentId);
			// The walk stops at the first id that is not a listed folder, such as the root, so the
			// root's name never appears. For example, with 2023 under Backups under root, the walk
			// collects [2023, Backups], and the reversal gives "/Backups/2023".
			if (current == null) {
				break; // Shared root folder or missing parent
			}

			parts.add(current.getName());
			currentId = parentMap.get(currentId);
		}

		Collections.reverse(parts);
		return "/" + String.join("/", parts);
	}

}
