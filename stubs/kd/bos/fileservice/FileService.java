package kd.bos.fileservice;

import java.io.OutputStream;

/** Stand-in for the host platform: a file store. */
public interface FileService {
    void download(String path, OutputStream out, String userAgent);

    String upload(FileItem item);
}
