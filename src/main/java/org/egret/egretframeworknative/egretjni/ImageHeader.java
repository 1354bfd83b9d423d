/*
 * Reads just enough of an image file to tell PNG from JPEG and whether it can have transparency.
 * The constructor runs the whole pipeline: it checks that the path exists, matches the first bytes
 * against the PNG and then the JPEG signature, and caches the result in format. For a PNG it reads
 * the IHDR fields, then scans the chunks after it for tRNS to set alpha and alphaState; a JPEG is
 * simply marked opaque. Paths starting with "/" are read from the file system and all others as
 * Android assets, and each check opens its own stream.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.egret.android.util.FileUtil;

public class ImageHeader {
    /**
     * Kept so each check can reopen the image; a leading "/" selects the file system, otherwise it
     * names an asset.
     */
    String path;
    /**
     * False when the file or asset could not be found or opened; no format detection runs then, so
     * every other field keeps its default.
     */
    boolean valid;
    boolean alpha;
    int width;
    int height;
    int bitDepth;
    int colorType;
    /**
     * 1 marks an image known to be opaque (a palette PNG without tRNS, or any JPEG); 0 otherwise,
     * including when nothing was detected.
     */
    int alphaState = 0;
    /**
     * Detected format: 0 not yet known or neither, 1 PNG, 2 JPEG; once it is non-zero, isPng and
     * isJpeg answer from it without reading the file.
     */
    private int format = 0;

    public boolean hasAlpha() {
        return this.alpha;
    }

    public ImageHeader(String path) {
        this.load(path);
    }

    // Reads the IHDR chunk: length, type, width, height, bit depth, color type, the remaining fields and the CRC.
    private void readHeader(DataInputStream readStream) throws IOException {
        this.readChunkLength(readStream);
        // Skips the 4-byte chunk type without checking it, so this assumes IHDR directly follows
        // the 8-byte signature.
        readStream.skip(4L);
        this.width = readStream.readInt();
        this.height = readStream.readInt();
        this.bitDepth = readStream.readByte();
        this.colorType = readStream.readByte();
        // Skips the compression, filter and interlace bytes, then the 4-byte CRC, leaving the
        // stream at the next chunk's length field.
        readStream.skip(3L);
        readStream.skip(4L);
    }

    // Returns -1 at the end of the stream.
    private long readChunkLength(DataInputStream readStream) throws IOException {
        long length = -1L;

        try {
            length = readStream.readInt();
        } catch (EOFException e) {
            length = -1L;
        }

        return length;
    }

    /**
     * Walks the chunks one at a time: for each it reads the length and the 4-byte type, then skips
     * the data and its 4-byte CRC. It returns true at the first tRNS and false at the end of the
     * stream, recursing once per chunk, so it reads on through IDAT and later chunks until one of
     * these happens.
     */
    private boolean hasTrnsChunk(DataInputStream readStream) throws IOException {
        long length = this.readChunkLength(readStream);
        if(length != -1L) {
            byte[] type = new byte[4];
            int read = readStream.read(type);
            if(read == -1) {
                return false;
            } else {
                if(new String(type).equals("tRNS")) {
                    readStream.skip(length);
                    readStream.skip(4L);
                    return true;
                } else {
                    readStream.skip(length);
                    readStream.skip(4L);
                    return this.hasTrnsChunk(readStream);
                }
            }
        } else {
            return false;
        }
    }

    private void load(String path) {
        this.path = path;
        // valid is set before parse because detectFormat does nothing for a missing image, leaving
        // format 0 and alpha false.
        this.valid = this.exists();
        this.parse();
    }

    private boolean exists() {
        boolean result = true;
        // An absolute path is tested on the file system; anything else is opened as an asset and
        // closed at once, and any failure counts as missing.
        if(this.path.startsWith("/")) {
            File file = new File(this.path);
            if(!file.isFile() || !file.exists()) {
                result = false;
            }
        } else {
            AssetManager assetManager = FileTool.getAssetManager();

            try {
                InputStream stream = assetManager.open(this.path);
                if(stream != null) {
                    stream.close();
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    private boolean isPng() {
        boolean result = false;
        // With no cached format, reads the first 9 bytes; at least 9 must arrive and the first 8
        // must equal the PNG signature. A file shorter than 9 bytes, or a read error, gives false.
        if(this.format != 0) {
            result = this.format == 1;
        } else {
            try {
                DataInputStream stream = this.openStream();
                if(stream != null) {
                    byte[] head = new byte[9];
                    int length = stream.read(head);
                    stream.close();
                    if(length >= 9) {
                        byte[] signature = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
                        result = true;

                        for(int i = 0; i < 8; ++i) {
                            if(head[i] != signature[i]) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private boolean isJpeg() {
        boolean result = false;
        // Same scheme as isPng: with no cached format, at least 5 bytes must be read, and only the
        // first two are compared with the JPEG start-of-image marker FF D8.
        if(this.format != 0) {
            result = this.format == 2;
        } else {
            try {
                DataInputStream stream = this.openStream();
                if(stream != null) {
                    byte[] head = new byte[5];
                    int length = stream.read(head);
                    stream.close();
                    if(length >= 5) {
                        byte[] signature = new byte[]{(byte) 0xFF, (byte) 0xD8};
                        result = true;

                        for(int i = 0; i < 2; ++i) {
                            if(head[i] != signature[i]) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Opens a fresh stream at the start of the image that the caller must close; a missing file or
     * asset throws IOException here.
     */
    private DataInputStream openStream() throws IOException {
        InputStream input = null;
        if(this.path.startsWith("/")) {
            input = new FileInputStream(new File(this.path));
        } else {
            AssetManager assetManager = FileTool.getAssetManager();
            input = assetManager.open(this.path);
        }

        return input != null?new DataInputStream(input):null;
    }

    private void detectFormat() {
        if(this.valid) {
            // PNG is tested first; if neither matches, format stays 0 and parse reads nothing
            // more.
            if(this.isPng()) {
                this.format = 1;
            } else if(this.isJpeg()) {
                this.format = 2;
            }

        }
    }

    private void parse() {
        this.detectFormat();
        switch(this.format) {
            case 1:
                this.readPngInfo();
                break;
            case 2:
                this.markOpaque();
        }

    }

    private void readPngInfo() {
        DataInputStream stream = null;
        try {
            stream = this.openStream();
            if(stream != null) {
                // Skips the 8-byte PNG signature so that readHeader starts at the IHDR chunk.
                stream.skip(8L);
                this.readHeader(stream);
                // Per the PNG color types, type 3 is a palette whose transparency comes only from
                // a tRNS chunk, while types 4 and 6 carry an alpha channel. Types 0 and 2 have
                // alpha only with a tRNS chunk; without one they leave alpha false and alphaState 0.
                if(this.colorType == 3) {
                    if(this.hasTrnsChunk(stream)) {
                        this.alphaState = 0;
                        this.alpha = true;
                    } else {
                        this.alphaState = 1;
                    }
                } else if(this.colorType == 4 || this.colorType == 6 || this.hasTrnsChunk(stream)) {
                    this.alphaState = 0;
                    this.alpha = true;
                }

                stream.close();
            }
        } catch (Exception e) {
            // A read error is only printed; fields set before it, such as width and height, keep
            // their values.
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(stream);
        }

    }

    private void markOpaque() {
        // Used for every JPEG: the image is treated as opaque without reading its contents.
        this.alphaState = 1;
        this.alpha = false;
    }
}
