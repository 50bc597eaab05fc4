/*
 * Property editor that HTML-escapes bound text and then trims the escaped result; null and empty
 * strings pass through unchanged.
 */
package bralabex.web.beans;

import java.beans.PropertyEditorSupport;

import bralabex.core.util.ZStringUtils;

public class EscapeHtml4StringPropertyEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        setValue((text != null && !text.isEmpty()) ? ZStringUtils.escapeHtml4(text).trim() : text);
    }
    
}
