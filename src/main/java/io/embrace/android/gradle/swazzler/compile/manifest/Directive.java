package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * A directive of the swazzle manifest, as one YAML file holds it: its unique name, its target (a
 * class or an interface, by binary name) and the methods of the target whose calls are hooked.
 * <pre>
 * name: on-click-listener
 * interface: android.view.View$OnClickListener
 * methods:
 *   - name: onClick
 *     signature: (Landroid/view/View;)V
 *     function: io.embrace.android.sdk.hooks.ClickHooks.onClick
 * </pre>
 */
public abstract class Directive {

    private final String name;
    private final String target;
    private final List<Method> methods = new ArrayList<>();

    /**
     * Package-private, so only subclasses in this package, such as ClassDirective and
     * InterfaceDirective, choose the target key.
     */
    Directive(SwazzleManifest manifest, Map<String, Object> directive, String targetKey)
            throws SwazzleManifestException {
        // The manifest is only checked for null; the directive keeps no reference to it.
        Validate.notNull(manifest, "SwazzleManifest is null.");
        Validate.notNull(directive, "Directive map is null.");
        // Read first, so every later error message can name the directive.
        name = getString(directive, "name", "Directive");
        target = getString(directive, targetKey, "Directive " + name);
        final Object methodList = directive.get("methods");
        // A missing key, a value that is not a list and an empty list all fail alike: at least one
        // method is required.
        if (!(methodList instanceof List) || ((List<?>) methodList).isEmpty()) {
            throw new SwazzleManifestException(String.format("Directive %s has no methods.", name));
        }
        // Methods keep their YAML order, and each entry must itself be a map.
        for (Object method : (List<?>) methodList) {
            if (!(method instanceof Map)) {
                throw new SwazzleManifestException(String.format("Directive %s has a method that is not a map.", name));
            }
            methods.add(new Method(name, (Map<?, ?>) method));
        }
    }

    /**
     * Any value type is turned to text, so a YAML number 42 becomes "42". Null, empty and
     * whitespace-only values fail, e.g. "Directive on-click-listener has no interface."
     */
    private static String getString(Map<?, ?> map, String key, String owner) throws SwazzleManifestException {
        final Object value = map.get(key);
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new SwazzleManifestException(String.format("%s has no %s.", owner, key));
        }
        return value.toString();
    }

    /**
     * @return The directive's unique name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The binary name of the class or interface that the directive targets.
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return The methods whose calls are hooked.
     */
    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    @Override
    public String toString() {
        return String.format("{name=%s, target=%s, methods=%s}", name, target, methods);
    }

    /**
     * A hooked method: its name and JVM descriptor, and the hook function, a public static method
     * of a top-level class that takes the receiver first and then the method's own arguments.
     */
    public static final class Method {

        private final String name;
        private final String signature;
        private final String function;

        /**
         * Errors name the directive, since a method may fail before its own name is read.
         */
        Method(String directiveName, Map<?, ?> method) throws SwazzleManifestException {
            final String owner = "A method of directive " + directiveName;
            name = getString(method, "name", owner);
            signature = getString(method, "signature", owner);
            function = getString(method, "function", owner);
        }

        /**
         * @return The method's name.
         */
        public String getName() {
            return name;
        }

        /**
         * @return The method's JVM descriptor.
         */
        public String getSignature() {
            return signature;
        }

        /**
         * @return The hook function, {@code <class>.<method>}.
         */
        public String getFunction() {
            return function;
        }

        @Override
        public String toString() {
            return name + signature + " -> " + function;
        }
    }
}
