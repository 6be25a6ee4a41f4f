/* Stand-in for the host platform: the session's open pages, by page id (a page is entered when its view is made or shown). */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, FormShowParameter> pages = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return pageId == null ? null : pages.get(pageId);
    }

    public void put(FormShowParameter parameter) {
        pages.put(parameter.getPageId(), parameter);
    }
}
