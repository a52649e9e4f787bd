package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.fileservice.extension.FileServiceExt;

/**
 * Stand-in for the host platform: the attachment and image file services, each a folder on this machine under the setting
 * tmc.filestore (default target/filestore). Stored paths are relative to the folder.
 */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new LocalFileService("attachment");
    }

    public static FileService getImageFileService() {
        return new LocalFileService("image");
    }

    private static class LocalFileService implements FileService, FileServiceExt {
        private final Path root;

        LocalFileService(String name) {
            root = Paths.get(System.getProperty("tmc.filestore", "target/filestore"), name).toAbsolutePath();
        }

        private Path resolve(String path) {
            return root.resolve(path.replaceFirst("^/+", "")).normalize();
        }

        public void download(String path, OutputStream out, String userAgent) {
            try {
                Files.copy(resolve(path), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Stores the file; a taken path gets a new name ("name(1).ext") when asked, else it is replaced. */
        public String upload(FileItem item) {
            Path target = resolve(item.path);
            for (int n = 1; item.createNewFileWhenExists && Files.exists(target); n++) {
                String name = resolve(item.path).getFileName().toString();
                int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
                target = target.resolveSibling(name.substring(0, dot) + "(" + n + ")" + name.substring(dot));
            }
            try (InputStream in = item.in) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return root.relativize(target).toString().replace('\\', '/');
        }

        public String getRealPath(String path) {
            return resolve(path).toString();
        }
    }
}
