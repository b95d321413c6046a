package app.config;

import app.core.ExtraSettings;
import app.core.HttpRequest;

/**
 * label starts as an empty string. The other two fields start null until assigned.
 */
public class AppConfig {
    public String label = "";
    public ExtraSettings extraSettings;
    public HttpRequest settings;
}
