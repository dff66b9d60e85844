// Stand-in for the host platform's multi-language text: one text for every language.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text in a language; one text serves every language. */
    public String get(String language) {
        return value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
