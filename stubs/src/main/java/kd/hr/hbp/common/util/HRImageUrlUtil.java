/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.common.util;

/** Image URLs point at the image server named by the setting image.server.url (this machine by default). */
public class HRImageUrlUtil {
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        String server = System.getProperty("image.server.url", "http://localhost:8080/image/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
