package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive whose target is an interface: its methods' calls are hooked in the classes that
 * implement it.
 */
public final class InterfaceDirective extends Directive {

    /**
     * @param manifest  The manifest that the directive belongs to.
     * @param directive The directive's map, whose {@code interface} key names the target.
     * @throws SwazzleManifestException if the name, the target or the methods are missing.
     */
    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        // The target comes from the interface key. It matches only interfaces that a class file
        // lists itself, not ones inherited from a superclass.
        super(manifest, directive, "interface");
    }
}
