/* Stand-in for EasyPermissions' PermissionRequest: the permissions to ask for, from which fragment, under which code. */
package pub.devrel.easypermissions;

import android.app.Fragment;

public final class PermissionRequest {

    final Fragment fragment;
    final int requestCode;
    final String[] perms;

    public PermissionRequest(Fragment fragment, int requestCode, String... perms) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.perms = perms;
    }
}
