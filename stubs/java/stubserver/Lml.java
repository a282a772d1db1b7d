package stubserver;

import static stubserver.StandInServer.obj;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StandInServer.Call;

/**
 * Part of the stand-in of the app's server: builders for the JSON the app reads (Screen, ScreenList,
 * ListItem, Line, Input, Action, ConsumerLoginResult; only the names the app's data types declare,
 * no nulls) and the reader of the form bytes it posts.
 */
final class Lml {

    private Lml() {
    }

    static Map<String, Object> screen(String title, String content, List<Object> lists, Object... more) {
        Map<String, Object> m = obj("Title", title, "Content", content, "AnalyticsScreenName", content, "Lists", lists);
        m.putAll(obj(more));
        return m;
    }

    /** A ScreenList; ListItems is always sent. */
    static Map<String, Object> screenList(String title, String content, List<Object> items) {
        return obj("Title", title, "Content", content, "ListItems", items);
    }

    static Map<String, Object> item(String content, Object... more) {
        Map<String, Object> m = obj("Content", content);
        m.putAll(obj(more));
        return m;
    }

    static List<Object> lines(String... names) {
        List<Object> l = new ArrayList<>();
        for (String name : names) l.add(obj("Name", name));
        return l;
    }

    static Map<String, Object> line(String name, String value, Object... more) {
        Map<String, Object> m = obj("Name", name, "Value", value);
        m.putAll(obj(more));
        return m;
    }

    /** The media type that makes the app open an item's Uri as a screen: the lh1-accept it sends. */
    static String screenType(Call c) {
        String accept = c.header("lh1-accept");
        return accept != null ? accept : "application/vnd.belsavik.screen+json";
    }

    /** An item that opens another screen. */
    static Map<String, Object> link(Call c, String content, String title, String uri, List<Object> lines) {
        return item(content, "Uri", uri, "ScreenTitle", title,
                "UriContentTypes", StandInServer.list(obj("MediaType", screenType(c))), "Lines", lines);
    }

    /** An item that downloads a file of the given type. */
    static Map<String, Object> file(String content, String mediaType, String uri, List<Object> lines) {
        return item(content, "Uri", uri, "UriContentTypes", StandInServer.list(obj("MediaType", mediaType)), "Lines", lines);
    }

    static Map<String, Object> submit(String name, String uri, String failureMessage) {
        return obj("Behavior", "Submit", "Name", name, "Uri", uri, "SubmitFailureMessage", failureMessage);
    }

    static Map<String, Object> textField(String content, String label, boolean required, String format, int maxLength, String value) {
        return item(content, "Lines", lines(label), "Input", obj("Style", "TextField", "Required", required,
                "TextField", obj("Hint", label, "Format", format, "MaxLength", maxLength, "Autocapitalization", "None", "Value", value)));
    }

    static Map<String, Object> integerField(String content, String label, int min, int max, String value) {
        return item(content, "Lines", lines(label), "Input", obj("Style", "TextField", "Required", true,
                "TextField", obj("Hint", label, "Format", "Integer", "MaxLength", 3, "MinValue", min, "MaxValue", max, "Value", value)));
    }

    static Map<String, Object> dateField(String content, String label, boolean required, LocalDate value) {
        Map<String, Object> date = value == null ? obj()
                : obj("SimpleDate", obj("Year", value.getYear(), "Month", value.getMonthValue(), "Day", value.getDayOfMonth()));
        return item(content, "OnClick", "GetInput", "Lines", lines(label),
                "Input", obj("Style", "DatePicker", "Required", required, "DatePicker", date));
    }

    /** A single-choice chooser; choices are {name, data} pairs. */
    static Map<String, Object> chooser(String content, String label, boolean required, String[][] choices, String selected) {
        List<Object> values = new ArrayList<>();
        int index = -1;
        for (int i = 0; i < choices.length; i++) {
            values.add(obj("Name", choices[i][0], "Data", choices[i][1]));
            if (choices[i][1].equals(selected)) index = i;
        }
        Map<String, Object> set = obj("Style", "SingleChoice", "Values", values);
        if (index >= 0) set.put("DefaultValue", index);
        return item(content, "OnClick", "GetInput", "Lines", lines(label),
                "Input", obj("Style", "Chooser", "Title", label, "Required", required, "Chooser", obj("ValueSet", set)));
    }

    /**
     * Receipt photos to attach. A screen activity uploads them to uploadUri before it posts the
     * form (with their LinkedResourceIds); a screen fragment posts the form first and uploads them to
     * the answer's LinkedResourceUriAsText (uploadUri may then be null).
     */
    static Map<String, Object> receipts(String content, String label, boolean required, String uploadUri) {
        return item(content, "OnClick", "GetInput", "Lines", lines(label),
                "Input", obj("Style", "LinkedResource", "Required", required,
                        "LinkedResource", obj("Uri", uploadUri, "IsLinkedResourceRequired", required, "MaxNumberLinkedResources", 4)));
    }

    /** A ConsumerLoginResult; IsSuccessful follows the status. */
    static Map<String, Object> clr(String status, String message, Object... more) {
        Map<String, Object> m = obj("IsSuccessful", "Success".equals(status), "Status", status, "Message", message);
        m.putAll(obj(more));
        return m;
    }

    static Map<String, Object> fault(String status, String message, Object... more) {
        return clr(status, message, more);
    }

    static Map<String, Object> reason(String content, String message) {
        return obj("Content", content, "Message", message);
    }

    static Map<String, Object> invalid(List<Object> reasons) {
        return clr("FormValidationFailed", "Please correct the highlighted fields.", "Reasons", reasons);
    }

    static Map<String, Object> invalid(String content, String message) {
        return invalid(StandInServer.list(reason(content, message)));
    }

    static Map<String, Object> linkTo(String uri, String title) {
        return obj("Uri", uri, "ScreenTitle", title);
    }

    /** Form bytes: {"KeyValuePairs":[{"Key":..,"Value":..}]}; keys may repeat; an empty body is an empty form. */
    static FormData form(Call c) {
        FormData form = new FormData();
        if (c.body.length == 0) return form;
        try {
            Object parsed = StandInServer.JSON.fromJson(c.bodyText());
            Object pairs = parsed instanceof Map ? ((Map<?, ?>) parsed).get("KeyValuePairs") : null;
            if (pairs instanceof List) {
                for (Object p : (List<?>) pairs) {
                    if (!(p instanceof Map)) continue;
                    Object key = ((Map<?, ?>) p).get("Key");
                    Object value = ((Map<?, ?>) p).get("Value");
                    if (key != null) form.pairs.add(new String[]{key.toString(), value == null ? null : value.toString()});
                }
            }
        } catch (IOException | RuntimeException e) {
            form.malformed = true;
        }
        return form;
    }

    static final class FormData {
        final List<String[]> pairs = new ArrayList<>();
        boolean malformed;

        /** The first value of the key, trimmed; null when absent or empty. */
        String get(String key) {
            for (String[] p : pairs) {
                if (p[0].equals(key)) return p[1] == null || p[1].trim().isEmpty() ? null : p[1].trim();
            }
            return null;
        }

        List<String> all(String key) {
            List<String> values = new ArrayList<>();
            for (String[] p : pairs) if (p[0].equals(key) && p[1] != null) values.add(p[1]);
            return values;
        }

        /** A yyyy-MM-dd value, or null. */
        LocalDate date(String key) {
            try {
                String v = get(key);
                return v == null ? null : LocalDate.parse(v);
            } catch (DateTimeParseException e) {
                return null;
            }
        }
    }
}
