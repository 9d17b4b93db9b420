/* Stand-in for the host platform's adapter SDK (not served): written from the adapter's calls. */
package com.vmware.vcops.common.l10n;

/** Messages for display: _tr substitutes %1, %2, ... in the message with the arguments. */
public final class LocalizedMsg {

    /** The message bundle a message belongs to. */
    public static class Namespace {
        private final String name;

        public Namespace(String name) {
            this.name = name;
        }
    }

    private LocalizedMsg() {
    }

    public static String _tr(String message) {
        return message;
    }

    public static String _tr(Namespace namespace, String message, Object... args) {
        if (message == null || args == null) {
            return message;
        }
        String result = message;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
