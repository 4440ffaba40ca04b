package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.Directive;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.bytecode.Descriptor;

import org.apache.commons.lang3.Validate;

/**
 * Finds the directives of the swazzle manifest that a class matches, and applies them: each matched
 * method is renamed to {@code <name><method-suffix>} and made private, and a method with the original
 * name, signature and modifiers takes its place, which calls the directive's hook function with the
 * receiver and the arguments, then returns what the renamed original returns. As the renamed original
 * is private, the call reaches the class's own original and never a subclass's.
 */
public class Swazzler {

    private static final Logger logger = Logger.newLogger(Swazzler.class);

    private final SwazzleManifest swazzleManifest;
    private final ClassPool classPool;

    /**
     * @param swazzleManifest Manifest whose directives are applied.
     * @param classPool       Pool through which superclasses are looked up by name.
     */
    public Swazzler(SwazzleManifest swazzleManifest, ClassPool classPool) {
        Validate.notNull(swazzleManifest, "SwazzleManifest is null.");
        Validate.notNull(classPool, "Class pool is null.");
        this.swazzleManifest = swazzleManifest;
        this.classPool = classPool;
    }

    /**
     * @param clazz Class to match.
     * @return The class directives whose class is the given class or one of its superclasses, and of
     * whose methods the class declares at least one that is not abstract and not yet swazzled.
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) {
        // Several directives may match one class and every match is returned; an empty list means
        // nothing to do.
        final List<ClassDirective> directives = new ArrayList<>();
        for (ClassDirective directive : swazzleManifest.getClasses().values()) {
            // A class whose matching methods are all abstract or already swazzled is left out, so
            // a second pass over its output adds nothing.
            if (isSubclassOf(clazz, directive.getTarget()) && hasSwazzleTarget(clazz, directive)) {
                directives.add(directive);
            }
        }
        return directives;
    }

    /**
     * @param clazz Class to match.
     * @return The interface directives whose interface the class file lists, and of whose methods the
     * class declares at least one that is not abstract and not yet swazzled.
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) {
        // Only interfaces named in this class file count, as dotted names with $ for nested types,
        // the form the manifest uses.
        final Collection<String> interfaces = Arrays.asList(clazz.getClassFile2().getInterfaces());
        final List<InterfaceDirective> directives = new ArrayList<>();
        for (InterfaceDirective directive : swazzleManifest.getInterfaces().values()) {
            if (interfaces.contains(directive.getTarget()) && hasSwazzleTarget(clazz, directive)) {
                directives.add(directive);
            }
        }
        return directives;
    }

    /**
     * Prepares a class for editing; called once before its directives are applied.
     *
     * @param clazz Class about to be swazzled.
     */
    public void onPreSwazzleClass(CtClass clazz) {
        // Javassist freezes a class once its bytecode is written or loaded, and editing a frozen
        // class throws, so it is thawed first.
        if (clazz.isFrozen()) {
            clazz.defrost();
        }
        logger.debug("Swazzling class: " + clazz.getName());
    }

    /**
     * Applies a class directive to a class.
     *
     * @param clazz     Class to swazzle.
     * @param directive Directive that the class matches.
     * @throws SwazzlerException if a method cannot be rewritten.
     */
    public void swazzleClass(CtClass clazz, ClassDirective directive) throws SwazzlerException {
        swazzle(clazz, directive);
    }

    /**
     * Applies an interface directive to a class.
     *
     * @param clazz     Class to swazzle.
     * @param directive Directive that the class matches.
     * @throws SwazzlerException if a method cannot be rewritten.
     */
    public void swazzleClass(CtClass clazz, InterfaceDirective directive) throws SwazzlerException {
        swazzle(clazz, directive);
    }

    private void swazzle(CtClass clazz, Directive directive) {
        for (Directive.Method method : directive.getMethods()) {
            final CtMethod original = findSwazzleTarget(clazz, method);
            // Skipped when the class doesn't declare the method, declares it abstract, or already
            // holds the renamed twin.
            if (original == null || isSwazzled(clazz, method)) {
                continue;
            }
            try {
                // Copied before the rename, so the copy keeps the original name, descriptor and
                // modifiers.
                final CtMethod hooked = CtNewMethod.copy(original, clazz, null);
                original.setName(method.getName() + swazzleManifest.getMethodSuffix());
                // Modifier.setPrivate also clears public and protected, leaving the renamed method
                // off the class's API.
                original.setModifiers(Modifier.setPrivate(original.getModifiers()));
                // The body is compiled against the class's pool, so the hook function's class must
                // resolve there or CannotCompileException follows.
                hooked.setBody(getHookedBody(method));
                clazz.addMethod(hooked);
                logger.debug(String.format("Swazzled method %s.%s%s with directive %s.",
                        clazz.getName(), method.getName(), method.getSignature(), directive.getName()));
            } catch (CannotCompileException e) {
                // The first failing method ends this directive; methods rewritten before it stay
                // rewritten.
                throw new SwazzlerException(String.format("Failed swazzling method %s.%s%s with directive %s.",
                        clazz.getName(), method.getName(), method.getSignature(), directive.getName()), e);
            }
        }
    }

    /**
     * @return The body of the method that takes the original's place, for example
     * {@code { Hooks.onClick($0, $1); onClick$swazzle$embrace($$); }}.
     */
    private String getHookedBody(Directive.Method method) {
        // In Javassist source, $0 is the receiver, $1..$n are the arguments and $$ is all
        // arguments. For example, (Landroid/view/View;)V gives "$0, $1".
        final StringBuilder arguments = new StringBuilder("$0");
        // numOfParameters counts parameters, not slots, so a long or double adds one.
        for (int i = 1; i <= Descriptor.numOfParameters(method.getSignature()); i++) {
            arguments.append(", $").append(i);
        }
        final String call = method.getName() + swazzleManifest.getMethodSuffix() + "($$);";
        // Only a V after the closing parenthesis means void. Otherwise the original's result is
        // returned and the hook's result is ignored.
        final boolean isVoid = method.getSignature().endsWith(")V");
        return String.format("{ %s(%s); %s%s }", method.getFunction(), arguments, isVoid ? "" : "return ", call);
    }

    private boolean hasSwazzleTarget(CtClass clazz, Directive directive) {
        for (Directive.Method method : directive.getMethods()) {
            if (findSwazzleTarget(clazz, method) != null && !isSwazzled(clazz, method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The non-abstract method of the given name and signature that the class declares, or
     * null.
     */
    private CtMethod findSwazzleTarget(CtClass clazz, Directive.Method method) {
        final CtMethod declared = findDeclaredMethod(clazz, method.getName(), method.getSignature());
        // An abstract method has no body to move, and a merely inherited one isn't declared, so
        // neither is a target.
        return declared != null && !Modifier.isAbstract(declared.getModifiers()) ? declared : null;
    }

    /**
     * @return True if the class declares the renamed twin of the method, left by an earlier swazzle.
     */
    private boolean isSwazzled(CtClass clazz, Directive.Method method) {
        // The twin must share the descriptor, so a same-named method with other parameters does
        // not count.
        return findDeclaredMethod(clazz, method.getName() + swazzleManifest.getMethodSuffix(),
                method.getSignature()) != null;
    }

    private static CtMethod findDeclaredMethod(CtClass clazz, String name, String signature) {
        for (CtMethod declared : clazz.getDeclaredMethods()) {
            if (declared.getName().equals(name) && declared.getSignature().equals(signature)) {
                return declared;
            }
        }
        return null;
    }

    /**
     * Walks the superclasses by name through the pool; a superclass that the pool lacks ends the walk.
     */
    private boolean isSubclassOf(CtClass clazz, String className) {
        CtClass current = clazz;
        while (current != null) {
            if (current.getName().equals(className)) {
                return true;
            }
            final String superclass = current.getClassFile2().getSuperclass();
            // getOrNull yields null rather than throwing for a class outside the pool, so
            // ancestors past that gap are never compared.
            current = superclass == null ? null : classPool.getOrNull(superclass);
        }
        return false;
    }
}
