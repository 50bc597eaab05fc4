/*
 * Binds text to a date value by parsing it with ZDateUtils.parse and storing the result.
 */
package bralabex.web.beans;

import java.beans.PropertyEditorSupport;

import bralabex.core.util.ZDateUtils;

public class DatePropertyEditorSupport extends PropertyEditorSupport {

  @Override
  public void setAsText(String text) throws IllegalArgumentException {
    setValue(ZDateUtils.parse(text));
  }
}
