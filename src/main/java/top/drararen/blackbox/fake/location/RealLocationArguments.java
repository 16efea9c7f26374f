/*
 * Changes a reflective call's argument array in place so that a call made for a guest app reaches
 * the real location or permission service under the host's package, user or uid. prepare handles
 * location-service calls: it swaps the package and adjusts the user for two provider queries.
 * preparePermission swaps the package for permission checks. It then fixes the user for self or
 * package checks, or the uid for checkUidPermission. Both index parameter types by argument
 * position, so args must line up with the method's declared parameters.
 */
package top.drararen.blackbox.fake.location;

import java.lang.reflect.Method;

/**
 * Rewrites guest package, user and uid arguments to the host's before a call is passed to the
 * real location or permission service.
 */
public final class RealLocationArguments {
    private RealLocationArguments() {
    }

    /**
     * Returns nothing and edits args directly. A null guestPkg skips the package swap, but the
     * user rewrite below still runs.
     */
    public static void prepare(Method method, Object[] args, String guestPkg, String hostPkg, int userId) {
        if (args == null) {
            return;
        }

        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (guestPkg != null && guestPkg.equals(args[i])) {
                args[i] = hostPkg;
                // A String parameter right after the package is treated as the attribution tag
                // and cleared.
                if (i + 1 < args.length && types[i + 1] == String.class) {
                    args[i + 1] = null;
                }
            }
        }

        // Provider-enabled queries take a target-user argument; the last int parameter is set
        // to the host user. Other methods keep their user arguments.
        switch (method.getName()) {
            case "isLocationEnabledForUser":
            case "isProviderEnabledForUser":
                // The search runs from the end, so for (int flags, int userId) only the second int
                // becomes userId, and earlier ints are left alone.
                for (int i = args.length - 1; i >= 0; i--) {
                    if (types[i] == int.class) {
                        args[i] = userId;
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns unchanged on null args or a null guest package. Every argument equal to the guest
     * package is replaced, not just the first.
     */
    public static void preparePermission(Method method, Object[] args, String guestPkg,
                                         String hostPkg, int guestUid, int hostUid, int hostUserId) {
        if (args == null || guestPkg == null) {
            return;
        }

        boolean isGuestPackage = false;
        for (int i = 0; i < args.length; i++) {
            if (guestPkg.equals(args[i])) {
                args[i] = hostPkg;
                isGuestPackage = true;
            }
        }

        // For the guest's own package, the last int parameter is set to the host user.
        if (isGuestPackage
                && ("checkPermission".equals(method.getName())
                || "checkSelfPermission".equals(method.getName()))) {
            // The first int found from the end gets hostUserId. The return then skips the uid
            // branch below.
            for (int i = args.length - 1; i >= 0; i--) {
                if (method.getParameterTypes()[i] == int.class) {
                    args[i] = hostUserId;
                    break;
                }
            }
            return;
        }

        // Only the first Integer argument is examined. It becomes hostUid when it equals guestUid,
        // and the loop stops either way, so a later Integer holding the guest uid stays as it is.
        if ("checkUidPermission".equals(method.getName())) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer) {
                    if ((int) args[i] == guestUid) {
                        args[i] = hostUid;
                    }
                    break;
                }
            }
        }
    }
}
