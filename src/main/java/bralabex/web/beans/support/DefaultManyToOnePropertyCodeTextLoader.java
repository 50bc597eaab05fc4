/*
 * Attaches code-text entries to an entity's many-to-one properties. resolveEntityToLoad swaps a
 * workflow task, or a list of them, for the matching workflow instances, so loading runs against
 * those instances. load reads each mapped property's target entity, looks up its id in the
 * property's CodeTextTable and stores any hit in the entity's extension data under the property
 * name. doFallbackLoad does nothing.
 */
package bralabex.web.beans.support;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.core.util.ZReflectionUtils;
import bralabex.web.beans.IntrospectionExtensionData;
import bralabex.data.beans.ManyToOnePropertyCodeTextLoader;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.domain.UuidEntity;

public class DefaultManyToOnePropertyCodeTextLoader implements ManyToOnePropertyCodeTextLoader {

    @Override
    public Object resolveEntityToLoad(Object original){

        if(original instanceof WorkflowTask){
            return ((WorkflowTask)original).getWorkflowInstance();
        }

        if(original instanceof List){
            List<?> list = (List<?>) original;
            // Only the first element's type is checked and every element is then cast, so the list
            // must hold WorkflowTask elements only.
            if(!list.isEmpty() && list.get(0) instanceof WorkflowTask){
                WorkflowInstance firstWfi = ((WorkflowTask)list.get(0)).getWorkflowInstance();
                // If the first task has no instance, the whole list resolves to null even when
                // later tasks have one; null instances of later tasks are added to the result.
                if(firstWfi == null) return null;
                List<WorkflowInstance> wfiList = new ArrayList<>(list.size());
                for(Object e : list) wfiList.add(((WorkflowTask)e).getWorkflowInstance());
                return wfiList;
            }
        }

        // Anything else, including null and an empty list, is returned unchanged.
        return original;
    }

    @Override
    public void doFallbackLoad(Class<?> beanClass, Object entityData){
    }

    @Override
    public void load(UuidEntity entity, IntrospectionExtensionData introspectionExtData,
                     Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap){
        for(Map.Entry<PropertyDescriptor, CodeTextTable> entry : manyToOneTableMap.entrySet()){
            // Reads the property through its getter; each mapped property must hold a UuidEntity
            // or null.
            UuidEntity oneEntity = (UuidEntity) ZReflectionUtils.invokeMethod(entry.getKey().getReadMethod(), entity, new Object[0]);
            if(oneEntity == null) continue;
            CodeText item = entry.getValue().getById(oneEntity.getId(), false);
            // An id not found in the table leaves that property's extension data untouched.
            if(item != null) entity.putExtData(entry.getKey().getName(), item);
        }
    }
}
