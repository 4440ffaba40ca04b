package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive whose target is a class: its methods' calls are hooked in the class and its
 * subclasses.
 */
public final class ClassDirective extends Directive {

    /**
     * @param manifest  The manifest that the directive belongs to.
     * @param directive The directive's map, whose {@code class} key names the target.
     * @throws SwazzleManifestException if the name, the target or the methods are missing.
     */
    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        // The target comes from the class key. A subclass matches through its superclass chain,
        // never through interfaces it implements.
        super(manifest, directive, "class");
    }
}
