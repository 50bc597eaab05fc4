package bralabex.web.codetext.support;

import bralabex.web.codetext.CodeTextTagItemsFilter;

/**
 * Filter to make {@link bralabex.data.domain.UuidEntityWithDisabled disabled entity} of
 * &lt;zc:codeTextTag /&gt; invisible to page.
 *
 */
public class CodeTextTagDisabledItemsFilter implements CodeTextTagItemsFilter {
    public CodeTextTagDisabledItemsFilter() {}

    @Override
    public String getTargetTableName() {
        return null;
    }

    @Override
    public boolean isAcceptable(TagItemsFilterContext filterContext) {
        // Keeps only items whose current entity is not disabled, so disabled entities never reach
        // the page through the tag.
        return !filterContext.current().isDisabled();
    }
}
