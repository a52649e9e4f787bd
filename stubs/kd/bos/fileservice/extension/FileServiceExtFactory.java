package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

/** Stand-in for the host platform: the extension of the image file service. */
public class FileServiceExtFactory {
    public static FileServiceExt getImageFileServiceExt() {
        return (FileServiceExt) FileServiceFactory.getImageFileService();
    }
}
