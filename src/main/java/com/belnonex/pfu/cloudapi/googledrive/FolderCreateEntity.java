/*
 * Holds the Drive client, credential and folder name for FolderCreateExecutor; a null or empty
 * name throws InvalidParameterException at construction.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;

public class FolderCreateEntity extends GoogleDriveHandlerEntity {

	String folderName;

	public FolderCreateEntity(Drive drive, Credential credential, String folderName) {
		super(drive, credential);
		checkNullOrEmpty(folderName, "folderName");
		this.folderName = folderName;
	}

}
