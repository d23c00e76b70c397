// Stand-in for XXPermissions' callback (com.github.getActivity:XXPermissions, served by no registry).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * The permissions now granted; allGranted when that is every permission asked for.
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * The permissions refused; never when the user chose not to be asked again for one of them.
     */
    void onDenied(List<String> permissions, boolean never);
}
