/*
 * Stand-in for JPush's cn.jpush.android.api.TagAliasCallback (not served by any registry).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /**
     * code 0 is success; JPush uses 6002 for a timeout.
     */
    void gotResult(int code, String alias, Set<String> tags);
}
