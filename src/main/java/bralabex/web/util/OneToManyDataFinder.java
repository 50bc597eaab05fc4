/*
 * Strategy for resolving an entity's one-to-many field, either from given child ids or from the
 * entity itself.
 */
package bralabex.web.util;

import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;

public interface OneToManyDataFinder {

    Object find(OneToManyInfo oneToManyInfo, UuidEntity entity, Object[] ids);

    Object find(OneToManyInfo oneToManyInfo, UuidEntity entity);
}
