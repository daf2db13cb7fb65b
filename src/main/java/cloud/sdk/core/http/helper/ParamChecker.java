/*
 * Counts null, empty and whitespace-only strings as empty: "  " gives true and " a " gives false.
 */
package cloud.sdk.core.http.helper;

public class ParamChecker {

    public static boolean isEmpty(String param) {
        return param == null || param.trim().isEmpty();
    }
}
