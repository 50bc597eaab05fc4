/*
 * Editor that URL-decodes bound text as UTF-8, so "+" becomes a space and percent escapes become
 * characters; null and empty text pass through. Malformed escapes make URLDecoder throw
 * IllegalArgumentException, which propagates to the caller.
 */
package bralabex.web.beans;

import java.beans.PropertyEditorSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLDecoderStringPropertyEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        try {
            setValue((text != null && !text.isEmpty()) ? URLDecoder.decode(text, "UTF-8") : text);
        } catch (UnsupportedEncodingException exception) {
            throw new UnsupportedOperationException("failed to decode text", exception);
        }
    }
    
}
