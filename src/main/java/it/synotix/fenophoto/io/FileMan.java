/*
 * Deletes a file only when it exists, copies one file to another through FileChannel.transferTo,
 * and copies a stream into a file through an 8 KB buffer.
 */
package it.synotix.fenophoto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * File copies and deletions used by the image pipeline.
 */
public class FileMan {

    public void IfExistsDelete(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public void copyChannel(String sourcePath, String destPath) throws IOException {
        copyChannel(new File(sourcePath), new File(destPath));
    }

    public void copyChannel(File source, File dest) throws IOException {
        // FileOutputStream creates or truncates the destination, and both channels close when the
        // try ends, even on failure.
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(dest).getChannel()) {
            // The transfer starts at position 0 and spans the whole source size as measured here.
            in.transferTo(0, in.size(), out);
        }
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public void copyInputStreamToFile(InputStream in, File file) throws IOException {
        // Declaring the caller's stream inside the try-with-resources closes it even when a write
        // fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream, which ends the loop.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
