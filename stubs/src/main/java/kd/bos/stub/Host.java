// Stand-in of the host platform: the entry that logs in and opens forms by their show parameters.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private Host() {
    }

    /** The current user and org of every form (and worker thread). */
    public static void login(long userId, long orgId) {
        RequestContext.set(userId, orgId);
    }

    /** Opens the form of the parameter: a list (ListShowParameter with billFormId) or an edit/dynamic form. */
    public static <T extends FormView> T open(FormShowParameter param) {
        return open(param, null);
    }

    @SuppressWarnings("unchecked")
    static <T extends FormView> T open(FormShowParameter param, FormView parent) {
        boolean list = param instanceof ListShowParameter && ((ListShowParameter)param).getBillFormId() != null;
        FormView view = list ? new ListView((ListShowParameter)param, parent)
            : new FormView(param, parent, Meta.of(param.getFormId()), "edit");
        PAGES.put(view.getPageId(), view);
        view.open();
        return (T)view;
    }

    /** The open form of that page id, or null. */
    public static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    static void closed(FormView view) {
        PAGES.remove(view.getPageId());
    }

    /** Forgets every open form and the stored data. */
    public static void reset() {
        PAGES.clear();
        Store.clear();
    }
}
