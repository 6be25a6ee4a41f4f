/*
 * Stand-in for the host platform: a page's view without rendering. It keeps the show parameter
 * (entered in the session under its page id), the page cache, the forms it shows and the messages
 * it would display, so a caller can read what the code did to it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> confirmMessages = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirmListeners = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.formShowParameter = formShowParameter;
        this.pageCache = new PageCache(formShowParameter.getPageId());
        SessionManager.getCurrent().put(formShowParameter);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        new FormView(parameter);
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        confirmMessages.add(message);
        confirmListeners.add(listener);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getConfirmMessages() {
        return confirmMessages;
    }

    public List<ConfirmCallBackListener> getConfirmListeners() {
        return confirmListeners;
    }
}
