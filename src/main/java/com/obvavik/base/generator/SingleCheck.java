package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

/**
 * A generator whose access is decided by one permission check.
 */
public interface SingleCheck {

  PermissionCheck getPermissionCheck(GeneratorRequest req);
}
