/*
 * Immutable holder that pairs a property type and a property path with the PropertyEditor to apply
 * to them.
 */
package bralabex.web.beans;

import java.beans.PropertyEditor;

public final class PropertyEditorTriple {

  public final Class<?> propertyType;
  public final String propertyPath;
  public final PropertyEditor editor;

  /**
   * A null argument fails at once with a NullPointerException naming the argument, so readers of
   * the public fields never see null.
   */
  public PropertyEditorTriple(Class<?> propertyType, String propertyPath, PropertyEditor editor) {
    if (propertyType == null) {
      throw new NullPointerException("[propertyType] is required");
    }

    if (propertyPath == null) {
      throw new NullPointerException("[propertyPath] is required");
    }

    if (editor == null) {
      throw new NullPointerException("[editor] is required");
    }

    this.propertyType = propertyType;
    this.propertyPath = propertyPath;
    this.editor = editor;
  }
}
