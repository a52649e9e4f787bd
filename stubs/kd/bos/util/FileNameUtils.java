package kd.bos.util;

/** Stand-in for the host platform: names an attachment folder as /tenant/account/pageId/name. */
public class FileNameUtils {
    public static String getAttachmentFileName(String tenantCode, String accountId, String pageId, String name) {
        return "/" + tenantCode + "/" + accountId + "/" + pageId + "/" + name;
    }
}
