/*
 * Splits a URI's raw query on "&" and each piece on "=", then URL-decodes names and values into an
 * ordered list of pairs. It uses the given charset, or UTF-8 when none is given. Repeated names
 * are kept as separate entries.
 */
package elvetia.gamebox;

import android.text.TextUtils;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class UrlParamParser {
    public static List<Pair<String, String>> parseQuery(URI uri, String encoding) {
        try {
            List<Pair<String, String>> queryParams = new ArrayList<Pair<String, String>>();
            // The raw query keeps its percent-escapes, so an encoded "&" or "=" inside a value
            // does not split it. A missing query gives an empty list.
            Scanner queryScanner = new Scanner(uri.getRawQuery() == null ? "" : uri.getRawQuery());
            queryScanner.useDelimiter("&");
            if (TextUtils.isEmpty(encoding)) {
                encoding = "UTF-8";
            }
            while (queryScanner.hasNext()) {
                // "a=1" gives ("a","1"), and "a" gives ("a", null). "a=" also gives ("a", null)
                // because split drops trailing empty strings. "a=1=2" throws
                // IllegalArgumentException. URLDecoder turns "+" into a space.
                String nameValue[] = queryScanner.next().split("=");
                if (nameValue.length != 0 && nameValue.length <= 2) {
                    Pair<String, String> p = new Pair<String, String>(URLDecoder.decode(nameValue[0], encoding),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], encoding) : null);
                    queryParams.add(p);
                } else {
                    throw new IllegalArgumentException("bad parameter");
                }
            }
            return queryParams;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name makes URLDecoder throw UnsupportedEncodingException, which
            // is rethrown undeclared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
