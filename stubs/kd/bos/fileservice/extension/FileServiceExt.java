package kd.bos.fileservice.extension;

/** Stand-in for the host platform: gives the real (local) path of a stored file. */
public interface FileServiceExt {
    String getRealPath(String path);
}
