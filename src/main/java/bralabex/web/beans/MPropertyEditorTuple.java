/*
 * PropertyEditorTuple that also records a one-to-many property name alongside the property path
 * and editor creator; it adds only that getter.
 */
package bralabex.web.beans;

public class MPropertyEditorTuple extends PropertyEditorTuple {

    private final String oneToManyProperty;


    public MPropertyEditorTuple(String oneToManyProperty, String propertyPath,
                                PropertyEditorCreator creator){
        super(propertyPath, creator);
        this.oneToManyProperty = oneToManyProperty;
    }


    public String getOneToManyProperty() {
        return this.oneToManyProperty;
    }
}
