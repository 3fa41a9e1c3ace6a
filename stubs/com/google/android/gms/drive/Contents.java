// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: an
// in-memory buffer for a file's bytes. Closing the output stream keeps the bytes.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Contents {

	private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

	Contents(byte[] bytes) {
		mBuffer.write(bytes, 0, bytes.length);
	}

	public OutputStream getOutputStream() {
		return mBuffer;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(mBuffer.toByteArray());
	}

	byte[] getBytes() {
		return mBuffer.toByteArray();
	}
}
