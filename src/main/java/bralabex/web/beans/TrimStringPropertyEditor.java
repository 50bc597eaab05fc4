/*
 * Text editor that trims input and turns empty or whitespace-only text into null; null stays null.
 */
package bralabex.web.beans;

import java.beans.PropertyEditorSupport;

public class TrimStringPropertyEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (text != null) {
            // Empty text skips the trim, and it still ends as null through the next check.
            if (text.length() > 0) {
                text = text.trim();
            }

            if (text.length() == 0) {
                text = null;
            }
        }

        setValue(text);
    }
    
}
