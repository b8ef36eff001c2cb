/*
 * Wraps one FTP session: the constructor connects and logs in, downloadFile copies remote files
 * into local ones over that session, and disconnect logs out.
 */
package com.prirofen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPDownloader {

	private FTPClient ftp = new FTPClient();

	public FTPDownloader(String host, String user, String password) throws IOException {
		ftp.connect(host);
		if (!ftp.login(user, password)) {
			// A refused login leaves the connection open, so it is closed before throwing.
			ftp.disconnect();
			throw new IOException("FTP login refused for " + user + " on " + host);
		}
		// Binary mode keeps JAR bytes unaltered, and passive mode makes the client open the data
		// connections.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
	}

	public void downloadFile(String remoteFilePath, String localFilePath) throws IOException {
		boolean success;
		try (OutputStream output = new FileOutputStream(localFilePath)) {
			success = ftp.retrieveFile(remoteFilePath, output);
		}
		if (!success) {
			throw new IOException("FTP download of " + remoteFilePath + " refused : " + ftp.getReplyString());
		}
	}

	public void disconnect() {
		try {
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
