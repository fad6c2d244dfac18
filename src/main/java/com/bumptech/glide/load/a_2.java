/*
 * Finds an image's orientation or type by asking each header parser in turn and stopping at the
 * first definite answer, which is anything but -1 for orientation and anything but UNKNOWN for
 * type. Each question has three public entry points, for a descriptor rewinder, an InputStream or
 * a ByteBuffer. Each entry point wraps its source in a one-method callback (g_2 for orientation,
 * h_2 for type), and the private loops d and h run that callback over the parser list. Because all
 * parsers read the same source, the descriptor and stream callbacks put it back at its start after
 * every parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public final class a_2 {

    /**
     * Returns the first orientation found by the given parsers, or -1 if there is none.
     */
    public static int a(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder pfdRewinder,
                        final ArrayPool byteArrayPool) throws IOException {
        // A new buffered stream is opened over the descriptor for every parser, so no parser
        // inherits another's buffered position.
        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        InputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(pfdRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            // A failure to close is swallowed so it cannot replace the parser's
                            // returned value or its own exception.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException ioe) {
                                // ignored
                            }
                            // Rewinds once more after closing, so the next parser or the caller
                            // finds the descriptor at its start; the returned descriptor itself is
                            // not needed.
                            pfdRewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Returns the first orientation found by the given parsers, or -1 if there is none.
     */
    public static int b(
            final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream answers -1 without consulting any parser.
        if (is == null) {
            return -1;
        }

        final InputStream markable;

        // Streams that cannot mark are wrapped in a buffered stream that can, so every parser can
        // be reset to the same start.
        if (is.markSupported()) {
            markable = is;
        } else {
            markable = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // 5mb.
        markable.mark(5 * 1024 * 1024);
        // The mark is set once before the loop; under the InputStream contract, a parser that
        // reads past the 5 MB limit may make the following reset fail with an IOException.
        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(markable, byteArrayPool);
                        } finally {
                            // Resetting in finally returns the stream to the mark after every
                            // parser, so the next parser and the caller both start from the marked
                            // position.
                            markable.reset();
                        }
                    }
                });
    }

    public static int c(
            final List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        // A null buffer answers -1; a non-null buffer is handed to each parser as is, with no
        // repositioning here.
        if (buffer == null) {
            return -1;
        }

        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        return parser.getOrientation(buffer, byteArrayPool);
                    }
                });
    }

    /**
     * Returns the first result other than -1, so later parsers are never called. For example, with
     * parsers answering -1 and then 6, the result is 6 and a third parser is never called. An
     * empty list gives -1, and an exception from any parser ends the search.
     */
    private static int d(List<ImageHeaderParser> parsers, g_2 callback)
            throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = callback.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Type counterpart of a, with the same per-parser open, close and rewind of the descriptor.
     */
    public static ImageType e(
            final List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder pfdRewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageType a(ImageHeaderParser parser) throws IOException {
                        InputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(pfdRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getType(is);
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException ioe) {
                                // ignored
                            }
                            pfdRewinder.rewindAndGet();
                        }
                    }
                });
    }

    public static ImageType f(
            final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream answers UNKNOWN without consulting any parser.
        if (is == null) {
            return ImageType.UNKNOWN;
        }

        final InputStream markable;

        if (is.markSupported()) {
            markable = is;
        } else {
            markable = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // 5mb.
        markable.mark(5 * 1024 * 1024);
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(markable);
                        } finally {
                            markable.reset();
                        }
                    }
                });
    }

    /**
     * Unlike c, it needs no array pool, because getType on a buffer takes only the buffer.
     */
    public static ImageType g(
            final List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageType.UNKNOWN;
        }

        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageType a(ImageHeaderParser parser) throws IOException {
                        return parser.getType(buffer);
                    }
                });
    }

    /**
     * Same search as d, but UNKNOWN plays the role of -1: the first known type wins, and an empty
     * list gives UNKNOWN.
     */
    private static ImageType h(
            List<ImageHeaderParser> parsers, h_2 callback) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageType type = callback.a(parser);
            if (type != ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Callback for one orientation query against a source fixed when the callback is created.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Callback for one type query against a source fixed when the callback is created.
     */
    private interface h_2 {
        ImageType a(ImageHeaderParser parser) throws IOException;
    }

}
