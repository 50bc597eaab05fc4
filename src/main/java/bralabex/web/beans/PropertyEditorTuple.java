/*
 * Pairs a property path with a creator that produces a PropertyEditor on each createEditor call.
 * PropertyEditorReflectCreator builds editors by reflection from a fixed argument list that it
 * resolves once.
 */
package bralabex.web.beans;

import java.beans.PropertyEditor;
import java.lang.reflect.Constructor;

public class PropertyEditorTuple {

    protected final String propertyPath;
    protected final PropertyEditorCreator creator;


    public PropertyEditorTuple(String propertyPath, PropertyEditorCreator creator){
        this.propertyPath = propertyPath;
        this.creator = creator;
    }


    public String getPropertyPath() {
        return this.propertyPath;
    }

    public PropertyEditor createEditor() {
        // Delegates to the creator, so whether each call returns a new editor depends on it; the
        // reflective creator makes a new one every time.
        return this.creator.create();
    }




    public interface PropertyEditorCreator {
        
        PropertyEditor create();
    }


    public static class PropertyEditorReflectCreator implements PropertyEditorCreator {

        private final Object[] propertyEditorCtorArgs;
        private final Constructor<?> propertyEditorCtor;


        /**
         * The constructor is looked up from the runtime classes of the arguments, so
         * getConstructor needs an exact type match. For example, passing (Integer.class, 100.0)
         * yields types (Class, Double), which matches a (Class<?>, Double) constructor but not
         * (Class<?>, double). Every argument must be non-null, because its class is read here.
         */
        public PropertyEditorReflectCreator(Class<?> propertyEditorClass, Object... propertyEditorCtorArgs){
            this.propertyEditorCtorArgs = propertyEditorCtorArgs;
            Class<?>[] ctorArgTypes = null;
            // A null argument array leaves ctorArgTypes null, which getConstructor treats as an
            // empty parameter list, selecting the no-arg constructor.
            if(propertyEditorCtorArgs != null){
                ctorArgTypes = new Class<?>[propertyEditorCtorArgs.length];
                for (int i=0;i<propertyEditorCtorArgs.length;i++){
                    ctorArgTypes[i] = propertyEditorCtorArgs[i].getClass();
                }
            }
            try {
                this.propertyEditorCtor = propertyEditorClass.getConstructor(ctorArgTypes);
            }catch (Exception exception){
                // A mismatch is reported when the creator is built, not when an editor is first
                // needed.
                throw new IllegalArgumentException("failed to find constructor of " + propertyEditorClass + " with the given arguments", exception);
            }
        }


        @Override
        public PropertyEditor create() {
            try {
                // The same argument array is reused for every instance, so all editors share the
                // same argument objects.
                return (PropertyEditor) this.propertyEditorCtor.newInstance(this.propertyEditorCtorArgs);
            }catch (Exception exception){
                throw new IllegalStateException("failed to create an instance of " + this.propertyEditorCtor.getDeclaringClass(), exception);
            }
        }
    }
}
