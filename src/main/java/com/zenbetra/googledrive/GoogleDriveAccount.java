/*
 * Holds one Drive account's client and cached folder list, and runs path-based operations on it.
 * Drive has no path lookup, so each operation walks a slash-separated path from the root folder
 * one name at a time. At each step it queries for a child with that name under the current parent
 * id. createFolder creates missing levels along the way, while getFileOrFolderIdByPath only looks
 * them up, and upload, share and download build on these walks. Every public operation logs and
 * returns null or false on failure instead of throwing, and each needs a Drive client set through
 * setDrive.
 */
package com.zenbetra.googledrive;

import com.zenbetra.googledrive.TouchPortal.Logger;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class GoogleDriveAccount {

    private String accountId;
    private Drive drive;
    private String email;
    private String displayName;
    /**
     * Folder paths set by GoogleDrive after setup and handed out as is by getFolders.
     */
    private ArrayList<String> folders;


    public GoogleDriveAccount(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Drive getDrive() {
        return drive;
    }

    public void setDrive(Drive drive) {
        this.drive = drive;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ArrayList<String> getFolders() {
        return folders;
    }

    public void setFolders(ArrayList<String> folders) {
        this.folders = folders;
    }

    // --------- OPERATIONS

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: O'Neil becomes O\'Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns the id of the deepest folder in fullPath, creating each missing level. For
     * "/Photos/Trips" it strips the slash, finds or creates Photos under root, then finds or
     * creates Trips inside Photos and returns that id. A Drive error logs and returns null, even
     * if some levels were already created.
     */
    public String createFolder(String fullPath)
    {
    	Logger.get().log("[Create Folder] Creating path: " + fullPath);
        if (fullPath.startsWith("/")) {
            fullPath = fullPath.substring(1);
        }

        try {
            String[] parts = fullPath.split("/");
            String parentId = "root";

            for (String name : parts) {
                String id = getFolderIdByName(name, parentId);

                if (id == null) {
                    File fileMetadata = new File();
                    fileMetadata.setName(name);
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    fileMetadata.setParents(Collections.singletonList(parentId));

                    File folder = drive.files().create(fileMetadata)
                        .setFields("id")
                        .execute();

                    // The new folder becomes the parent for the next name, so deeper levels are
                    // looked up inside it.
                    parentId = folder.getId();
                    Logger.get().log("[Create Folder] Created: " + name);

                } else {
                    Logger.get().log("[Create Folder] Already exists: " + name);
                    parentId = id;
                }
            }

            return parentId;
        }
        catch (Exception e)
        {
        	Logger.get().logError("[Create Folder] Failed, reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the first match is read (page size 1), so among same-named folders under one parent,
     * whichever Drive lists first is used. Trashed folders are excluded, so a name found only in
     * the trash is treated as absent.
     */
    private String getFolderIdByName(String name, String parentId) {
        try {
            String q = "mimeType = 'application/vnd.google-apps.folder' and "
                + "trashed = false and "
                + "name = '" + escapeQueryValue(name) + "' and "
                + "'" + parentId + "' in parents";

            File folder = drive.files().list()
                .setQ(q)
                .setFields("files(id)")
                .setPageSize(1)
                .execute()
                .getFiles()
                .stream().findFirst().orElse(null);

            return folder != null ? folder.getId() : null;
        }
        catch (Exception e)
        {
        	Logger.get().logError("[Get Folder ID] Failed, reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Unlike createFolder, this does not strip a leading slash, so callers do that first. Each
     * level matches any item, file or folder, by name under the current parent. It returns the id
     * of the last part, or null as soon as a part is missing or a query fails.
     */
    public String getFileOrFolderIdByPath(String path){

        try
        {
            String[] parts = path.split("/");
            String parentId = "root";
            String id = null;
            for (String name : parts) {
                String q = "trashed = false and "
                    + "name = '" + escapeQueryValue(name) + "' and "
                    + "'" + parentId + "' in parents";

                File file = drive.files().list()
                    .setQ(q)
                    .setFields("files(id, mimeType)")
                    .setPageSize(1)
                    .execute()
                    .getFiles()
                    .stream().findFirst().orElse(null);

                if (file == null) { return null; }

                id = file.getId();
                parentId = id;
            }
            return id;

        }
        catch (Exception e)
        {
        	Logger.get().logError("[Get File or Folder ID] Failed, reason: " + e.getMessage());
            return null;
        }
    }

    /**
     * Ensures the folder path exists through createFolder, then uploads the local file under its
     * own name into that folder and returns the new id. A same-named file already in the folder is
     * not replaced; a second one is created.
     */
    public String uploadFile(String localPath, String driveFolderPath)
    {
        try
        {
            java.io.File localFile = new java.io.File(localPath);
            String folderId = createFolder(driveFolderPath);

            if (folderId == null)
            {
            	Logger.get().logError("[Upload File] Failed, reason: could not get or create the given folder name");
                return null;
            }

            File fileMetadata = new File();
            fileMetadata.setName(localFile.getName());
            fileMetadata.setParents(Collections.singletonList(folderId));

            FileContent mediaContent = new FileContent(
                null, localFile);

            File uploadedFile = drive.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute();

            Logger.get().log("[Upload File] Uploaded file: " + localPath);
            return uploadedFile.getId();
        }
        catch (Exception e)
        {
        	Logger.get().logError("[Upload File] Failed, reason: " + e.getMessage());
        	return null;
        }
    }

    /**
     * Grants read access to anyone with the link, then reads back webViewLink in a second request.
     * Returns null when the path is not found or a request fails.
     */
    public String shareFileOrFolderByPath(String path) {
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        try
        {
            String fileId = getFileOrFolderIdByPath(path);
            if (fileId == null) { return null; }

            // Set the file to be shared with anyone with the link
            Permission permission = new Permission().setType("anyone").setRole("reader");
            drive.permissions().create(fileId, permission)
                .setFields("id")
                .execute();

            // Get the file/folder metadata to retrieve the webViewLink
            File file = drive.files().get(fileId)
                .setFields("webViewLink")
                .execute();

            Logger.get().log("[Share Link] Weblink share created: " + file.getWebViewLink());
            return file.getWebViewLink();
        }
        catch (Exception e)
        {
        	Logger.get().logError("[Share Link] Failed, reason: " + e.getMessage());
        	return null;
        }
    }

    /**
     * Saves the Drive file into targetFolderPath under its Drive name, replacing any local file
     * with that name. Returns false when the path is not found or a step fails.
     */
    public boolean downloadFile(String filepath, String targetFolderPath)
    {
        // Download a file from Google Drive to the local system using its path.
        if (filepath.startsWith("/"))
        {
            filepath = filepath.substring(1);
        }
        try
        {
            String fileId = getFileOrFolderIdByPath(filepath);
            if (fileId == null) { return false; }

            // Retrieve file metadata
            File fileMeta = drive.files().get(fileId).setFields("name").execute();
            String fileName = fileMeta.getName();

            // Download the file
            java.io.File outFile = new java.io.File(targetFolderPath, fileName);
            try (OutputStream outputStream = new FileOutputStream(outFile)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            } catch (Exception e) {
                // A failed download leaves no empty or partial file behind; a file that could not
                // be opened was not written, so it stays.
                if (!(e instanceof FileNotFoundException)) {
                    outFile.delete();
                }
                throw e;
            }

            Logger.get().log("[Download File] Downloaded file: " + filepath);
        	return true;
        }
        catch (Exception e)
        {
        	Logger.get().logError("[Download File] Failed, reason: " + e.getMessage());
            return false;
        }
    }


}
