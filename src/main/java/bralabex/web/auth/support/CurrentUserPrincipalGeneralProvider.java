/*
 * Resolves the current user principal by checking a per-thread slot first and then the Shiro-based
 * provider, so code can supply a principal explicitly for the current thread. The static setter
 * and getter manage that slot, and getCurrent reads it before falling back.
 */
package bralabex.web.auth.support;

import org.springframework.core.NamedThreadLocal;

import bralabex.sysmgt.auth.CurrentUserPrincipalProvider;
import bralabex.sysmgt.auth.UserPrincipal;
import bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider;

public class CurrentUserPrincipalGeneralProvider implements CurrentUserPrincipalProvider {

    /**
     * Static, so there is one slot per thread shared by every instance of this provider; a value
     * stays until replaced or cleared through setThreadUserPrincipal.
     */
    private static final ThreadLocal<UserPrincipal> threadPrincipalHolder =
            new NamedThreadLocal<>("UserPrincipal");

    @Override
    public UserPrincipal getCurrent(boolean throwOnNotFound) {

        UserPrincipal current = null;

        try{
            current = getThreadUserPrincipal();
            if(current != null) return current;
        }catch (Exception ignore){
            // ignore
        }

        try{
            // fall back to the Shiro subject
            current = CurrentUserPrincipalShiroProvider.INSTANCE.getCurrent(false);
            if(current != null) return current;
        }catch (Exception ignore){
            // ignore
        }

        // Reached only when both sources gave null or threw; exceptions from either source are
        // swallowed, so a failing lookup looks the same as an absent principal.
        if(throwOnNotFound) throw new IllegalStateException("no UserPrincipal found");
        return null;
    }


    public static UserPrincipal getThreadUserPrincipal() {
        return threadPrincipalHolder.get();
    }

    public static void setThreadUserPrincipal(UserPrincipal principal) {
        // Removing before setting means that passing null clears the slot instead of storing null.
        threadPrincipalHolder.remove();
        if(principal != null){
            threadPrincipalHolder.set(principal);
        }
    }
    
}
