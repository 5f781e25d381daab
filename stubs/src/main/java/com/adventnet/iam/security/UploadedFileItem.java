// Stands in for the host security framework's uploaded multipart file.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {

	private final File uploadedFile;

	public UploadedFileItem(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}
}
