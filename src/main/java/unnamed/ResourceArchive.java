package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A packed archive in the jar (a zip made from the text files at build time): open it, read entries
 * by name, close it.
 */
public final class ResourceArchive {
    private byte[] data;

    /** 读取资源包 */
    public void open(String path) throws IOException {
        InputStream in = ResourceArchive.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("没有资源包 " + path);
        }
        this.data = readAll(in);
        in.close();
    }

    /** 读取资源包中的一项 */
    public byte[] readEntry(String name) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(this.data));
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.getName().equals(name)) {
                return readAll(zip);
            }
        }
        throw new IOException("资源包中没有 " + name);
    }

    public void close() {
        this.data = null;
    }

    /** Frees what closed archives left behind; it needs no open archive. */
    public static void release() {
        System.gc();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
