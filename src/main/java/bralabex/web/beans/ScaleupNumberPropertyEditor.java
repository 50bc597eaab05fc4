/*
 * Numeric editor that multiplies every value by a fixed ratio, both for values set directly and
 * for text parsed into the target number type. Integer and Long results are computed as double and
 * truncated toward zero: Integer 7 with ratio 0.5 gives 3.5, stored as 3. A BigDecimal is
 * multiplied exactly: 1.5 with ratio 100 gives 150.00.
 */
package bralabex.web.beans;

import java.beans.PropertyEditorSupport;
import java.math.BigDecimal;

import org.springframework.util.Assert;

import bralabex.core.util.ZNumberUtils;

public class ScaleupNumberPropertyEditor extends PropertyEditorSupport {

    protected final Class<?> propertyType;
    protected final double ratio;

    public ScaleupNumberPropertyEditor(Class<?> propertyType, Double ratio){
        // Checked before assignment because unboxing a null ratio would throw
        // NullPointerException.
        Assert.notNull(ratio, "[ratio] is required");
        this.propertyType = propertyType;
        this.ratio = ratio;
    }


    @Override
    public void setValue(Object value){
        if(value instanceof BigDecimal){
            value = ((BigDecimal)value).multiply(BigDecimal.valueOf(ratio));
        }else if(value instanceof Integer){
            value = (int) (((Integer)value) * this.ratio);
        }else if(value instanceof Long){
            value = (long) (((Long)value) * this.ratio);
        }else if(value instanceof Double){
            value = ((Double)value) * this.ratio;
        }else if(value != null){
            throw new IllegalArgumentException("unsupported value[" + value + ", " + value.getClass().getSimpleName() + "]");
        }
        super.setValue(value);
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The parsed value goes through setValue, so text input is scaled the same way as direct
        // values.
        setValue(ZNumberUtils.parseNumber(text, this.propertyType, false));
    }
    
}
