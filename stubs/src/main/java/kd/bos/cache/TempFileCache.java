// Stand-in for the host platform's temporary file cache: temporary files are kept on the file server stand-in.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.google.common.io.ByteStreams;

import fileserver.FileServer;
import kd.bos.orm.Store;

public class TempFileCache {

    /** Keeps the stream's bytes as a temporary file and returns its download URL. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        // The timeout is ignored here; the host drops the file once it passes.
        try {
            return FileServer.put("tempfile/download.do?configKey=redis.serversession&id=tempfile-" + Store.newId(), name,
                    ByteStreams.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
