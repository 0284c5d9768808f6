package it.synotix.fenophoto.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers: orientation, storage, size and animated GIF detection.
 */
public class ImageMan {

    /**
     * Decodes the image and turns it upright as its EXIF orientation says.
     */
    public Bitmap autoRotate(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as PNG when the path ends in .png, else as JPEG.
     */
    public void storeBitmap(String path, Bitmap bitmap) throws IOException {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 100, out);
        }
    }

    /**
     * Size of the file in bytes; throws when the file can't be read.
     */
    public long getSizeByte(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.getChannel().size();
        }
    }

    /**
     * True for a GIF with more than one frame. Other files are not animated GIFs.
     */
    public boolean checkAnimatedGif(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] header = new byte[6];
            if (in.read(header) != 6 || !new String(header, "US-ASCII").startsWith("GIF8")) {
                return false;
            }
            // logical screen descriptor: width, height, flags, background, aspect
            skipFully(in, 4);
            int flags = in.readUnsignedByte();
            skipFully(in, 2);
            skipColorTable(in, flags);
            int frames = 0;
            while (true) {
                int block = in.read();
                if (block == 0x2C) {
                    // image descriptor: position, size, flags, then the LZW code size and data
                    frames++;
                    if (frames > 1) {
                        return true;
                    }
                    skipFully(in, 8);
                    skipColorTable(in, in.readUnsignedByte());
                    skipFully(in, 1);
                    skipSubBlocks(in);
                } else if (block == 0x21) {
                    skipFully(in, 1);
                    skipSubBlocks(in);
                } else {
                    // trailer, end of file or a damaged block
                    return false;
                }
            }
        } catch (EOFException e) {
            return false;
        }
    }

    private void skipColorTable(InputStream in, int flags) throws IOException {
        if ((flags & 0x80) != 0) {
            skipFully(in, 3 * (1 << ((flags & 0x07) + 1)));
        }
    }

    private void skipSubBlocks(InputStream in) throws IOException {
        int size;
        while ((size = in.read()) > 0) {
            skipFully(in, size);
        }
        if (size < 0) {
            throw new EOFException();
        }
    }

    private void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }
}
