package bralabex.web.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.IOUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.ZDataUtils;

/**
 * General web utility class.
 */
public abstract class ZWebUtils {

    /**
     * Name of the request attribute holding the action result.
     */
    public static final String ATT_ACTION_RESULT = "bralabex_actionResult";

    public static final String PARAM_HIDDEN_ID = ".id";

    public static final String PARAM_M21_TARGET_ID = "m21TargetId";

    public static final String PARAM_BATCH_ACTION = "batchAction$";

    public static final String PARAM_PREFIX_12M_UNASSOCIATED = "oneToMany$unassociated$";

    public static final String PARAM_PREFIX_12M_DELETED = "oneToMany$deleted$";

    public static final String PARAM_ENTITIES_TO_DELETE = "delete$";

    public static final String PARAM_ACTION = "action";

    public static final String PARAM_INLINE_EDITING = "inline_editing";

    public static final String PARAM_CUSTOM_DATA = "_customData";

    public static final String URI_CREATE_OR_UPDATE = "cu";

    public static final String URI_CANCEL_CREATION = "cc";

    public static final String URI_QUERY_12M_SLASH = "query12m/";

    public static final String URI_QUERY_12M_SLASH2 = "/query12m/";

    /** Lower-cased request headers that may carry the client address behind a proxy. */
    private static final Set<String> REQUEST_HEADERS_IP =
            new StringPatriciaTrieSet("x-forwarded-for", "proxy-client-ip", "wl-proxy-client-ip", "http_client_ip", "http_x_forwarded_for");

    private ZWebUtils() {
    }

    /**
     * Get the <code>WebApplicationContext</code> form current thread.
     * 
     * @param throwOnNotFound
     * @return
     */
    public static WebApplicationContext getCurrentApplicationContext(boolean throwOnNotFound) {
        WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
        if (context == null && throwOnNotFound) {
            throw new IllegalStateException("no WebApplicationContext in current thread");
        }
        return context;
    }

    /**
     * Get attribute value by name.
     * 
     * @param request
     * @param attributeName attribute name, if it is a <code>Class</code> instance,
     *            the uncapitalized simple name of the class will be used as
     *            query key
     * @return
     */
    public static <T> T getAttribute(HttpServletRequest request, Object attributeName) {
        if (attributeName == null) {
            throw new NullPointerException("[attributeName] can not be null");
        }

        String stringAttName = null;
        if (attributeName instanceof String) {
            stringAttName = (String) attributeName;
        } else if (attributeName instanceof Class) {
            stringAttName = ZStringUtils.uncapitalizeSimpleName((Class<?>) attributeName);
        } else {
            stringAttName = attributeName.toString();
        }
        return (T) request.getAttribute(stringAttName);
    }

    /**
     * Parse the request uri of the mapped controller.
     * 
     * @param ctrllerInfo controller instance or its class
     * @return
     */
    public static String getRequestMappingUri(Object ctrllerInfo) {
        Class<?> givenCls = (Class.class.isInstance(ctrllerInfo)) ? (Class<?>) ctrllerInfo : ctrllerInfo.getClass();

        Class<?> controllerClass = givenCls;
        // Only the superclass chain is searched; interfaces are not. The first class whose mapping
        // has a value wins, and only its first URI is returned.
        while (controllerClass != null && controllerClass != Object.class) {
            RequestMapping mapping = controllerClass.getAnnotation(RequestMapping.class);
            if (mapping != null && mapping.value().length > 0) {
                return mapping.value()[0];
            }
            controllerClass = controllerClass.getSuperclass();
        }
        throw new IllegalArgumentException(new StringBuilder(100) //
                .append("@RequestMapping or its URI is not present on ") //
                .append(givenCls) //
                .append(" either its ancestors").toString());
    }

    /**
     * Get parameters start with given name, if there is no param found with given
     * name an empty map is returned.
     * 
     * @param request
     * @param prefix
     * @return <code>Map</code> contains all specified parameters
     */
    public static Map<String, Object> getParametersStartsWith(ServletRequest request, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("[prefix] is required");
        }

        Enumeration<String> paramNames = request.getParameterNames();
        Map<String, Object> extracted = null;
        while (paramNames != null && paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            // The prefix is stripped from the key. For example, prefix "oneToMany$deleted$" with
            // the parameter "oneToMany$deleted$items" gives the key "items". A parameter named
            // exactly as the prefix gives the key "".
            if (paramName.startsWith(prefix)) {
                String[] values = request.getParameterValues(paramName);

                if (values != null && values.length > 0) {
                    String key = paramName.substring(prefix.length());
                    if (extracted == null) {
                        extracted = ZCollectionUtils.stringMap();
                    }

                    // One value is stored as a String and several as a String[], so callers must
                    // check the type. Parameters with no values are left out.
                    if (values.length > 1) {
                        extracted.put(key, values);
                    } else {
                        extracted.put(key, values[0]);
                    }
                }
            }
        }
        return ZCollectionUtils.emptyIfNull(extracted);
    }

    /**
     * Get parameter values as <code>String</code>, values will be escaped, use
     * {@link #getParameterValuesAsString(ServletRequest, String, boolean)} for
     * unescaped query
     * 
     * @param request
     * @param paramName
     * @return
     */
    public static String getParameterValuesAsString(ServletRequest request, String paramName) {
        return getParameterValuesAsString(request, paramName, true);
    }

    /**
     * Get parameter values as <code>String</code>, values will be escaped depends
     * on given <code>escapeSensitiveChars</code>.
     * 
     * @param request
     * @param paramName
     * @param escapeSensitiveChars whether to escape the values or not
     * @return
     */
    public static String getParameterValuesAsString(ServletRequest request, String paramName, boolean escapeSensitiveChars) {
        String[] values = request.getParameterValues(paramName);
        if (values == null) {
            return null;
        }

        String joinStr = ZStringUtils.join(values, ",");
        return (escapeSensitiveChars) ? ZStringUtils.escapeHtml4(joinStr) : joinStr;
    }

    /**
     * Get parameter values, values will not be escaped, use
     * {@link #getParameterValue(ServletRequest, String, boolean)} for escaped
     * query
     * 
     * @param request
     * @param paramName
     * @return if the given parameter has only one value, then its value will be
     *         returned, otherwise a String array will be returned.
     */
    public static Object getParameterValue(ServletRequest request, String paramName) {
        return getParameterValue(request, paramName, false);
    }

    /**
     * Get parameter values depends on given <code>escapeSensitiveChars</code>.
     * 
     * @param request
     * @param paramName
     * @param escapeSensitiveChars whether to escape the values or not
     * @return if the given parameter has only one value, then its value will be
     *         returned, otherwise a String array will be returned.
     */
    public static Object getParameterValue(ServletRequest request, String paramName, boolean escapeSensitiveChars) {
        String[] values = request.getParameterValues(paramName);
        if (values == null) {
            return null;
        }

        if (values.length == 1) {
            return (escapeSensitiveChars) ? ZStringUtils.escapeHtml4(values[0]) : values[0];
        }

        if (escapeSensitiveChars) {
            for (int i = 0; i < values.length; i++) {
                values[i] = ZStringUtils.escapeHtml4(values[i]);
            }
        }
        return values;
    }

    /**
     * Get the entity instance form request attributes. Note: it will remove the
     * proxy of the entity instance.
     * 
     * @param request
     * @param entityClass entity class
     * @return
     */
    public static <T extends UuidEntity> T findEntity(HttpServletRequest request, Class<T> entityClass) {
        // The attribute name follows the same uncapitalized simple name rule as setAttribute.
        Object e = request.getAttribute(ZStringUtils.uncapitalizeSimpleName(entityClass));
        if (e == null) {
            return null;
        }

        // a proxied attribute is not an instance of the entity class and has to be unproxied
        if (entityClass.isInstance(e)) {
            return (T) e;
        }
        return (T) ZDataUtils.unproxy(e);
    }

    /**
     * Set the given value as request attribute, named by the uncapitalized simple
     * name of its original class, use
     * {@link #getAttribute(HttpServletRequest, Object)} for generic query.
     * 
     * @param request
     * @param attributeValue
     */
    public static void setAttribute(HttpServletRequest request, Object attributeValue) {
        // The original class is used so that a proxy subclass is stored under the same name that
        // findEntity and getAttribute(Class) look up.
        Class<?> cls = ZReflectionUtils.findOriginalClass(attributeValue.getClass());

        request.setAttribute(ZStringUtils.uncapitalizeSimpleName(cls), attributeValue);
    }

    /**
     * Get value from key-value based parameters, e.g., request attribute, session
     * attribute. The given <code>currentClass</code> may be an actual class or one
     * of its ancestors.
     * 
     * @param map
     * @param currentClass
     * @return
     */
    public static <T> T getClassMappedValue(Map<Class<?>, ?> map, Class<?> currentClass) {
        if (map == null) {
            return null;
        }

        T value = null;
        Class<?> c = currentClass;
        // The walk stops before Object.class, or past the top of an interface, so a value mapped to
        // Object.class is never returned.
        while (c != null && c != Object.class) {
            value = (T) map.get(c);
            if (value != null) {
                return value;
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Append parameters to the given url.
     * 
     * @param url
     * @param parameters
     * @return
     */
    public static String appendUrlParameters(String url, Map<String, String> parameters) {
        // Empty parameters return the url as it is, even when it is null. The null check applies
        // only when there is something to append.
        if (ZCollectionUtils.isEmpty(parameters)) {
            return url;
        }
        if (url == null) {
            throw new IllegalArgumentException("[url] can not be null");
        }

        StringBuilder urlParameters = toQueryString(parameters);

        StringBuilder sb = new StringBuilder(url.length() + urlParameters.length() + 2)//
                .append(url);

        // A url without a query gets "?", one with parameters gets "&", one that ends with "?"
        // gets neither.
        if (!url.contains("?")) {
            sb.append("?");
        } else if (!url.endsWith("?")) {
            sb.append("&");
        }
        return sb.append(urlParameters).toString();
    }

    /**
     * Convert the given parameters to a url query string. Parameters values will be
     * encoded with 'UTF-8'.<br>
     * e.g.: [a]:[1], [b]:[2] --> a=1&b=2
     * 
     * @param parameters
     * @return
     */
    public static StringBuilder toUrlParameters(Object parameters) {
        String[] paramArray = null;

        if (parameters instanceof String[]) {
            paramArray = (String[]) parameters;
        } else if (parameters instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) parameters;
            paramArray = new String[map.size() * 2];

            int i = 0;
            for (Entry<?, ?> entry : map.entrySet()) {
                paramArray[i++] = entry.getKey().toString();
                paramArray[i++] = entry.getValue().toString();
            }
        } else {
            throw new IllegalArgumentException(new StringBuilder(100)//
                    .append("only String[] and Map are acceptable, but the given is : ") //
                    .append(parameters) //
                    .toString());
        }

        if (ZCollectionUtils.isEmpty(paramArray)) {
            return new StringBuilder(0);
        }

        // The array is read as name/value pairs, so an odd length has no value for the last name.
        // The empty check comes first, so an empty Map or array returns an empty builder.
        if (paramArray.length % 2 != 0) {
            throw new IllegalArgumentException("the length of [parameters] must be an even number");
        }
        StringBuilder sb = new StringBuilder(paramArray.length * 10);
        for (int i = 0; i < paramArray.length;) {
            if (i > 0) {
                sb.append('&');
            }

            try {
                // Only the value is encoded; the key is appended as given. For example, {"a", "1
                // 2"} gives "a=1+2".
                String value = URLEncoder.encode(paramArray[i + 1], "UTF-8");
                sb.append(paramArray[i]).append("=").append(value);
                i += 2;
            } catch (UnsupportedEncodingException exception) {
                throw new UnsupportedOperationException(new StringBuilder(50).append("failed to encode : ").append(paramArray[i + 1]).toString(), exception);
            }
        }
        return sb;
    }

    /**
     * Convert the given map entries into a url query string.
     * 
     * @param parameters
     * @return
     */
    public static StringBuilder toQueryString(Map<String, String> parameters) {
        if (ZCollectionUtils.isEmpty(parameters)) {
            return new StringBuilder(0);
        }

        StringBuilder sb = new StringBuilder(parameters.size() * 20);
        for (Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }

            try {
                // As in toUrlParameters, keys are appended without encoding.
                final String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                sb.append(entry.getKey()).append("=").append(value);
            } catch (UnsupportedEncodingException exception) {
                throw new UnsupportedOperationException(new StringBuilder(50).append("failed to encode : ").append(entry.getValue()).toString(), exception);
            }
        }
        return sb;
    }

    /**
     * Parse href to parameters.
     * 
     * @param queryString url query string
     * @return
     */
    public static Map<String, String> extractParameters(String queryString) {
        if (ZStringUtils.isEmpty(queryString)) {
            // This empty map cannot be modified, unlike the HashMap returned for non-empty input.
            return Collections.emptyMap();
        }

        final String[] pairs = queryString.split("&");
        final Map<String, String> map = new HashMap<String, String>(pairs.length);
        for (String kv : pairs) {
            int idx = kv.indexOf('=');
            // Pairs are skipped when there is no '=', when the key is empty, or when the value is
            // empty. For example, "a=1&b=&=x&c" gives {a=1}. Keys are kept as written, values are
            // URL-decoded, and a repeated key keeps its last value.
            if (!(idx > 0 && idx != kv.length() - 1)) {
                continue;
            }
            try {
                String key = kv.substring(0, idx);
                String value = URLDecoder.decode(kv.substring(idx + 1), "UTF-8");
                map.put(key, value);
            } catch (UnsupportedEncodingException exception) {
                throw new UnsupportedOperationException(new StringBuilder(50).append("failed to decode : ").append(queryString).toString(), exception);
            }
        }
        return map;
    }

    /**
     * Write given buf to the <code>HttpServletResponse</code> as down-loadable
     * file.
     * 
     * @param response
     * @param readableFileName
     * @param buf
     * @throws Exception
     */
    public static void writeBufferToDownload(HttpServletResponse response, String readableFileName, byte[] buf) throws Exception {
        prepareResponseForDownload(response, readableFileName);
        writeBufferToResponse(response, buf);
    }

    /**
     * Prepare HttpServletResponse to make it produces a attachment.
     * 
     * @param response
     * @param readableFileName
     */
    public static void prepareResponseForDownload(HttpServletResponse response, String readableFileName) {

        String filenameToDownload = null;
        try {
            // Re-reading the GB2312 bytes as ISO-8859-1 turns each byte into one char, so the
            // header carries the GB2312 bytes of the name. If the conversion throws, the name is
            // used unchanged.
            filenameToDownload = new String(readableFileName.getBytes("gb2312"), "ISO8859-1");
        } catch (Exception exception) {
            filenameToDownload = readableFileName;
        }
        // reset() clears any headers and buffered body set earlier, so it has to run before the
        // download headers below or it would wipe them. It throws IllegalStateException once the
        // response is committed.
        response.reset();
        response.setHeader("Content-Disposition", "attachment; filename=" + filenameToDownload);
        response.setContentType("application/octet-stream; charset=UTF-8"); // 指定为附件
    }

    /**
     * Write given buffer to the given <code>HttpServletResponse</code>. Exception
     * with class {@link SocketException} will be ignored, since SocketException may
     * be thrown while client canceled the download process.
     * 
     * @param response
     * @param buf
     * @throws Exception
     */
    public static void writeBufferToResponse(HttpServletResponse response, byte[] buf) throws Exception {
        try {
            ServletOutputStream os = response.getOutputStream();
            os.write(buf);
            os.flush();
        } catch (Throwable exception) {
            // The whole cause chain is searched, so a SocketException wrapped at any depth ends
            // the write silently. Any other throwable is rethrown as the original object, not the
            // cause.
            Throwable cause = exception;
            while (cause != null) {
                if (cause instanceof SocketException) {
                    return;
                }
                cause = cause.getCause();
            }
            throw exception;
        }
    }

    public static Path getAbsolutePathOfContextPath(HttpServletRequest request) {
        return Paths.get(request.getServletContext().getRealPath("")).toAbsolutePath();
    }

    /**
     * @return the current <code>HttpServletRequest</code> bound as thread-scope.
     */
    public static HttpServletRequest getCurrentRequest() {
        return getCurrentRequest(true);
    }

    /**
     * @param throwOnNotFound
     * @return the current <code>HttpServletRequest</code> bound as thread-scope.
     */
    public static HttpServletRequest getCurrentRequest(boolean throwOnNotFound) {
        ServletRequestAttributes requestAttributes = getServletRequestAttributes(throwOnNotFound);
        return (requestAttributes != null) ? requestAttributes.getRequest() : null;
    }

    /**
     * @param throwOnNotFound
     * @return the current <code>HttpServletResponse</code> bound as thread-scope.
     */
    public static HttpServletResponse getCurrentResponse(boolean throwOnNotFound) {
        ServletRequestAttributes requestAttributes = getServletRequestAttributes(throwOnNotFound);
        return (requestAttributes != null) ? requestAttributes.getResponse() : null;
    }

    private static ServletRequestAttributes getServletRequestAttributes(boolean throwOnNotFound) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // RequestAttributes that are not servlet-based count as absent, just like having none
        // bound.
        if (requestAttributes instanceof ServletRequestAttributes) {
            return (ServletRequestAttributes) requestAttributes;
        }

        if (throwOnNotFound) {
            throw new UnsupportedOperationException("no RequestAttributes bound to current thread");
        }
        return null;
    }

    public static WebApplicationContext getApplicationContext(ServletContext sc) {
        return WebApplicationContextUtils.getWebApplicationContext(sc);
    }

    public static WebApplicationContext getApplicationContext(HttpServletRequest request) {
        return getApplicationContext(request.getServletContext());
    }

    /**
     * @param v Boolean.TRUE, Boolean.FALSE, "true", "false" or 1, 0
     * @return
     */
    public static boolean isTrue(Object v) {
        return isExpectedBoolean(Boolean.TRUE, v);
    }

    /**
     * @param v Boolean.TRUE, Boolean.FALSE, "true", "false" or 1, 0
     * @return
     */
    public static boolean isFalse(Object v) {
        return isExpectedBoolean(Boolean.FALSE, v);
    }

    /**
     * @param expected Boolean.TRUE or Boolean.FALSE
     * @param actual Boolean.TRUE, Boolean.FALSE, "true", "false" or 1, 0
     * @return
     */
    private static boolean isExpectedBoolean(Boolean expected, Object actual) {
        if (actual == null) {
            return false;
        }

        if (expected.equals(actual)) {
            return true;
        }

        if (actual instanceof String) {
            // Only strings go through ZStringUtils. Types other than Boolean, String and Number
            // always give false, for both isTrue and isFalse.
            return Boolean.TRUE.equals(expected) ? ZStringUtils.isTrue(actual.toString()) : ZStringUtils.isFalse(actual.toString());
        }

        if (actual instanceof Number) {
            // intValue() truncates, so 1.9 counts as 1 and 0.5 as 0. Any other integer throws. For
            // example, isTrue(1) is true, isFalse(1) is false and isFalse(0) is true.
            int v = ((Number) actual).intValue();
            if (v != 1 && v != 0) {
                throw new IllegalArgumentException(new StringBuilder(50) //
                        .append("can not convert [") //
                        .append(v) //
                        .append("] to boolean, 1 or 0 is expected") //
                        .toString());
            }
            return (v == 1) ? expected.equals(Boolean.TRUE) : expected.equals(Boolean.FALSE);
        }
        return false;
    }

    public static Path getWebInfoParentPath() {
        return Paths.get(getCurrentRequest() //
                .getServletContext() //
                .getRealPath(""));
    }

    /**
     * Test whether any records exists from the database. The given
     * request'parameter <code>unassociated</code> will be used.
     * 
     * @param request
     * @param dao
     * @param root the root
     * @param oneToManyProperty name of the one2many property of the root
     * @return
     */
    public static boolean anyoneExists(HttpServletRequest request, CommonDao dao, UuidEntity root, //
            String oneToManyProperty, boolean strictMode) {
        // The existence finder's result is cast and unboxed, so it must return a non-null Boolean.
        return (Boolean) findOneToManyData(request, root, oneToManyProperty, //
                new OneToManyExistenceFinder(dao, strictMode));
    }

    /**
     * Get the one2many relationships of the given root, the parameter
     * <code>unassociated</code> will be used.
     * 
     * @param request
     * @param dao
     * @param root the root
     * @param oneToManyProperty name of the one2many property of the root
     * @return
     */
    public static <T> List<T> findOneToMany(HttpServletRequest request, CommonDao dao, UuidEntity root, //
            String oneToManyProperty) {
        return (List<T>) findOneToManyData(request, root, oneToManyProperty, //
                new OneToManyEntitiesFinder(dao));
    }

    private static Object findOneToManyData(HttpServletRequest request, UuidEntity root, String oneToManyProperty,
            OneToManyDataFinder finder) {
        Assert.notNull(oneToManyProperty, "[oneToManyProperty] is required");

        OneToManyInfo info = OneToManyInfo.getInfo(root.getClass(), oneToManyProperty);

        // the root is new then using the parameter 'unassociated' instead
        if (root.isNew()) {
            // The parameter name is the unassociated prefix followed by the property name, e.g.
            // "oneToMany$unassociated$items" for the property "items".
            String paramName = new StringBuilder(PARAM_PREFIX_12M_UNASSOCIATED).append(oneToManyProperty).toString();
            // Multiple values are joined with commas here and split again below, so "a" and "b,c"
            // both become single ids: [a, b, c]. The values are HTML-escaped by the two-argument
            // overload.
            String paramValue = ZWebUtils.getParameterValuesAsString(request, paramName);
            Object[] ids = null;
            if (ZStringUtils.notEmpty(paramValue)) {
                ids = ZStringUtils.split(paramValue, ",");
            }

            // ids stays null when the parameter is missing or empty, and the finder receives that
            // null. A root that has been saved goes to the two-argument find and never reads
            // request ids.
            return finder.find(info, root, ids);
        }

        return finder.find(info, root);
    }

    public static URI toUri(String uri) {
        try {
            return new URI(uri);
        } catch (Exception exception) {
            // The message carries the rejected string.
            throw new IllegalArgumentException(new StringBuilder("[ ") //
                    .append(uri) //
                    .append(" ] is not a valid uri").toString());
        }
    }

    /**
     * Send a POST request to the given <code>targetURL</code>.
     * 
     * @param targetURL
     * @param parameters method parameters, either String[] {name, value, name,
     *            value...} or Object that can be converted into String[] is
     *            acceptable
     * @return HttpURLConnection
     * @throws Exception
     */
    public static HttpURLConnection sendRequest(String targetURL, Object parameters) throws Exception {
        return sendRequest(RequestMethod.POST, targetURL, parameters);
    }

    /**
     * Send a request to the given <code>targetURL</code>.
     *
     * @param method POST, GET, or other REST methods
     * @param targetURL
     * @param parameters method parameters, either String[] {name, value, name,
     *            value...} or Object that can be converted into String[] is
     *            acceptable
     * @return HttpURLConnection
     * @throws Exception
     */
    public static HttpURLConnection sendRequest(RequestMethod method, String targetURL, Object parameters) throws Exception {
        final int timeout = 300000; // 300s
        String contentType = "application/x-www-form-urlencoded";
        String parametersInStr = "";
        // String: raw JSON string
        // String[] or Map: key value pairs
        if (parameters != null) {
            // A String is sent as a raw JSON body. A String[] or a Map is sent form-encoded
            // through toUrlParameters.
            if (parameters instanceof String) {
                parametersInStr = parameters.toString();
                contentType = "application/json";
            } else {
                parametersInStr = toUrlParameters(parameters).toString();
            }
        }

        // A GET carries its parameters in the query string and has no body.
        boolean isGet = method == RequestMethod.GET;
        URL url = new URL(isGet && !parametersInStr.isEmpty() ? targetURL + (targetURL.contains("?") ? "&" : "?") + parametersInStr : targetURL);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());

        connection.setRequestProperty("Accept", "application/xml, text/xml, */*; q=0.01");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The length is taken from the same getBytes() call used for the body below. Both use the
        // platform default charset, so the header and the bytes sent stay in step; changing one
        // charset without the other breaks that.
        if (!isGet) {
            connection.setRequestProperty("Content-Length", Integer.toString(parametersInStr.getBytes().length));
        }

        connection.setUseCaches(false);

        // The same 300000 ms applies separately to connecting and to each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        // Any other method gets output enabled and the body written, even when it is empty.
        if (!isGet) {
            connection.setDoOutput(true);
            // On a failed write the stream is closed and the connection dropped before the error
            // goes on.
            try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                outputStream.write(parametersInStr.getBytes());
                outputStream.flush();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }

        // The caller owns the returned connection. getBytesFromResponse reads it and then
        // disconnects it.
        return connection;
    }

    /**
     * Read response from a given connection.
     * 
     * @param connection can NOT be null
     * @return
     * @throws Exception
     */
    public static byte[] getBytesFromResponse(HttpURLConnection connection) throws Exception {
        if (connection == null) {
            throw new IllegalArgumentException("[connection] can not be null");
        }

        InputStream is = null;
        try {
            is = connection.getInputStream();
            // The 32 extra bytes keep the buffer non-empty when available() reports 0, so read()
            // can never return 0 and stall the loop. For example, available 0 gives a 32-byte
            // buffer; available 5000 gives a 5032-byte initial capacity and a 2048-byte read
            // buffer.
            final int availableStreamSize = is.available() + 32;
            final int bufSize = Math.min(availableStreamSize, 2048);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(availableStreamSize);
            byte[] buffer = new byte[bufSize];
            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
                baos.flush();
            }
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(is);
            connection.disconnect();
        }
    }

    /**
     * @param throwOnError
     * @return local ipv4 address
     */
    public static String getLocalAddr(boolean throwOnError) {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception exception) {
            if (throwOnError) {
                throw new IllegalStateException(exception);
            }
        }
        // Only reached when the lookup failed and throwOnError is false.
        return "";
    }

    /**
     * Get remote address from the given request.
     * 
     * @param request
     * @param resolveProxy whether to resolve proxy address or not
     * @return
     */
    public static String getRemoteAddr(HttpServletRequest request, boolean resolveProxy) {
        // The cache key includes the flag, so a request caches the proxied and the direct result
        // separately, e.g. under "...resolveProxy_true" and "...resolveProxy_false".
        String attName = new StringBuilder("bralabex.web.request.remoteAddr.resolveProxy_") //
                .append(resolveProxy) //
                .toString();
        String addr = (String) request.getAttribute(attName);
        if (addr != null) {
            return addr;
        }

        final String unknown = "unknown";
        if (resolveProxy) {
            String v = null;
            Enumeration<String> enumeration = request.getHeaderNames();
            while (enumeration.hasMoreElements()) {
                String header = enumeration.nextElement();
                // Header names are lower-cased because the set holds lower-case names. The first
                // matching header, in the container's enumeration order, with a value that is not
                // empty and not "unknown" wins. Its value is used whole, not split at commas.
                if (REQUEST_HEADERS_IP.contains(header.toLowerCase())) {
                    v = request.getHeader(header);
                    if (v != null && v.length() > 0 && !(unknown.equalsIgnoreCase(v))) {
                        addr = v;
                        break;
                    }
                }
            }
        }
        if (addr == null) {
            addr = request.getRemoteAddr(); // only return default if none of the headers is found
        }
        // A request with no usable address still gets "unknown", so callers never get null or an
        // empty string.
        if (addr == null || addr.isEmpty()) {
            addr = unknown;
        }
        request.setAttribute(attName, addr);
        return addr;
    }

    /**
     * @param request
     * @return true if the request method is 'POST'
     */
    public static boolean isPostMethod(HttpServletRequest request) {
        return "POST".equalsIgnoreCase(request.getMethod());
    }

    /**
     * @param request
     * @return true if the request method is 'GET'
     */
    public static boolean isGetMethod(HttpServletRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod());
    }

}
