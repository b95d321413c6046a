package app.transport;

/**
 * Builds a form body: name=value pairs joined by '&', in the order they were put.
 */
public class FormBuilder {
    private final StringBuilder form = new StringBuilder();

    public FormBuilder put(String name, Object value) {
        form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(value);
        return this;
    }

    public String build() {
        return form.toString();
    }
}
