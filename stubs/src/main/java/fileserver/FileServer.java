// Stand-in for the file server reached over HTTP: the files it holds by URL, kept in the store as records of
// "fileserver_file" (url, name, content: the bytes as ISO-8859-1 text).
package fileserver;

import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class FileServer {

    /** The bytes of the file at the URL, or null when the server has none there. */
    public static byte[] get(String url) {
        List<DynamicObject> found = Store.find("fileserver_file", new QFilter("url", "=", url));
        return found.isEmpty() ? null : found.get(0).getString("content").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Stores the file at the URL. */
    public static String put(String url, String name, byte[] content) {
        DynamicObject file = new DynamicObject(Store.type("fileserver_file"));
        file.set("id", url);
        file.set("url", url);
        file.set("name", name);
        file.set("content", new String(content, StandardCharsets.ISO_8859_1));
        Store.save(file);
        return url;
    }
}
