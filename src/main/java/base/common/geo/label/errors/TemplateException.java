package base.common.geo.label.errors;

/**
 * A label template cannot serve the request made of it.
 */
public class TemplateException extends Exception {
    public TemplateException(String message) {
        super(message);
    }
}
